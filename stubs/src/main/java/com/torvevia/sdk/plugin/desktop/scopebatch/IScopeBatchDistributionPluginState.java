/* Stand-in for the platform's client API: the delivery state kept by a scope batch (IScopeBatchDistributionPluginState). */
package com.torvevia.sdk.plugin.desktop.scopebatch;

public interface IScopeBatchDistributionPluginState
{
    /** 1 started, 2 failed, 3 completed. */
    int getStatus();

    void setStatus(int status);
}
