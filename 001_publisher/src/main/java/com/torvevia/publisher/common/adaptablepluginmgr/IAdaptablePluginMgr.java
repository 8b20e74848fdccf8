package com.torvevia.publisher.common.adaptablepluginmgr;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

/**
 * This interface allows a trimmed down version of the IPluginMgr interface to be implemented.
 */
public interface IAdaptablePluginMgr
{
    /**
     * The only plugin manager operation the publisher code depends on, so a substitute needs only
     * this.
     */
    public IPluginInfo getPluginInfo(Object guid) throws SDKException;
}
