/* Stand-in for the platform's client API: the description of a plug-in (kind, defaults). */
package com.crystaldecisions.sdk.occa.pluginmgr;

public interface IPluginInfo
{
}
