/* Stand-in for the platform's client API: a scope batch object of the repository (one batch of recipients of a publication run). */
package com.torvevia.sdk.plugin.desktop.scopebatch;

import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;

public interface IScopeBatch extends com.crystaldecisions.sdk.occa.infostore.IInfoObject
{
    IScopeBatchScopes getScopes();

    boolean getIsDynamicRecipientsScopeBatch();

    /** The name of the first recipient of the batch. */
    String getFirstRecipient();

    /** The name of the last recipient of the batch. */
    String getLastRecipient();

    IScopeBatchState getPublicationServiceState();

    IScopeBatchDistributionState getDistributionState();

    /** The scheduling state of the given source document in this batch. */
    ISchedulingDocumentState getSchedulingDocumentState(int sourceDocumentID);

    void setIsDynamicRecipientsScopeBatch(boolean dynamicRecipients);

    void setFirstRecipient(String recipient);

    void setLastRecipient(String recipient);
}
