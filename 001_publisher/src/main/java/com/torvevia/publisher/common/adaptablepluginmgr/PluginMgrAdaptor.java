package com.torvevia.publisher.common.adaptablepluginmgr;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr;

/**
 * This implementation of the AdaptablePluginMgr simply passes on the call to the cms PluginMgr.
 */
public class PluginMgrAdaptor implements IAdaptablePluginMgr
{
    /**
     * Every call is delegated to this manager unchanged, including its SDKException.
     */
    IPluginMgr m_pluginMgr = null;

    /**
     * The manager is stored as given. A null manager fails only when getPluginInfo is called.
     */
    public PluginMgrAdaptor(IPluginMgr mgr)
    {
        m_pluginMgr = mgr;
    }

    public IPluginInfo getPluginInfo(Object guid) throws SDKException
    {
        return m_pluginMgr.getPluginInfo(guid);
    }
}
