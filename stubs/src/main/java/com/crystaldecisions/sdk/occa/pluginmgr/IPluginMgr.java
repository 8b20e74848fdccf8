/* Stand-in for the platform's client API: the plug-in manager of a session. */
package com.crystaldecisions.sdk.occa.pluginmgr;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IPluginMgr
{
    /** The description of the plug-in with the given prog ID or kind. */
    IPluginInfo getPluginInfo(Object progIDOrKind) throws SDKException;

    /** A new, unsaved plug-in object of the given prog ID (e.g. a destination plug-in). */
    Object getPluginInterface(String progID, String category) throws SDKException;
}
