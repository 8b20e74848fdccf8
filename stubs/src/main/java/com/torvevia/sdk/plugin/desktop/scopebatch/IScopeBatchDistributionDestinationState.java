/* Stand-in for the platform's client API: the delivery state kept by a scope batch (IScopeBatchDistributionDestinationState). */
package com.torvevia.sdk.plugin.desktop.scopebatch;

public interface IScopeBatchDistributionDestinationState
{
    /** 1 started, 2 failed, 3 completed. */
    int getStatus();

    void setStatus(int status);

    /** The state of the sub-destination at the index (one per user or document delivered). */
    IScopeBatchDistributionDestinationState getDestinationState(int index);
}
