/* Stand-in for the platform's client API: the delivery state kept by a scope batch (phase, per-scope and per-plug-in states, static document copies). */
package com.torvevia.sdk.plugin.desktop.scopebatch;

import java.util.List;

public interface IScopeBatchDistributionState
{
    /** The delivery phase of the batch (0 to 4, 4 when delivery is complete). */
    int getPhase();

    void setPhase(int phase);

    /** The IDs of the copies of the static documents made for the batch. */
    List<Integer> getStaticDocuments();

    /** The state of the scope with the given ID (1-based). */
    IScopeBatchDistributionScopeState getScopeState(int scopeID);

    /** The state of the distribution-complete plug-in at the index. */
    IScopeBatchDistributionPluginState getPluginState(int index);

    /** Forgets all delivery state, so that the batch is delivered again from the start. */
    void clearState();
}
