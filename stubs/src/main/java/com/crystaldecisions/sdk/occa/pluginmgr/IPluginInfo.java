/* Stand-in for the platform's client API: the description of a plug-in (kind, defaults). */
package com.crystaldecisions.sdk.occa.pluginmgr;

public interface IPluginInfo
{
    /** The CUID of the service that processes objects of the plug-in's kind by default, or null. */
    String getDefaultPSSServiceCUID();
}
