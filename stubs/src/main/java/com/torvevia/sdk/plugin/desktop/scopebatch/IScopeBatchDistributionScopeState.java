/* Stand-in for the platform's client API: the delivery state kept by a scope batch (IScopeBatchDistributionScopeState). */
package com.torvevia.sdk.plugin.desktop.scopebatch;

public interface IScopeBatchDistributionScopeState
{
    /** 1 started, 3 completed. */
    int getStatus();

    void setStatus(int status);

    /** The state of the publication's destination at the index. */
    IScopeBatchDistributionDestinationState getDestinationState(int index);
}
