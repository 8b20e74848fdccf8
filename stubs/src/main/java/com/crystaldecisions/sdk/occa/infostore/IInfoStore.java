/* Stand-in for the platform's repository client API: the repository store of a session (query, commit, schedule). */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr;

public interface IInfoStore
{
    IInfoObjects query(String query) throws SDKException;

    IInfoObjects newInfoObjectCollection();

    void commit(IInfoObjects objects, boolean atomic) throws SDKException;

    void schedule(IInfoObjects objects) throws SDKException;

    IPluginMgr getPluginMgr() throws SDKException;
}
