/* Stand-in for the platform's repository client API: a list of repository objects, also the collection new objects are added to and committed from. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

public interface IInfoObjects extends java.util.List<IInfoObject>
{
    /** Adds a new object of the given kind; it gets its final SI_ID here. */
    IInfoObject add(String kind) throws SDKException;

    IInfoObject add(IPluginInfo pluginInfo) throws SDKException;

    IInfoObject copy(IInfoObject source, int copyMode) throws SDKException;
}
