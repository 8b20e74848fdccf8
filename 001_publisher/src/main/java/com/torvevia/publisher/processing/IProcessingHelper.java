/*
 * Contract for a helper that processes a publication's scope batches. The helper is given a
 * redistribution helper and a data provider, can be shut down, and reports the publication's
 * status as an int.
 */
package com.torvevia.publisher.processing;

import com.torvevia.publisher.dynamicrecipients.IDataProvider;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;

public interface IProcessingHelper
{

    public abstract void processScopeBatch(IScopeBatch scopeBatch, IRedistributionHelper redistributionHelper,
        IDataProvider dataProvider) throws SDKException, PublishingException;

    public abstract void shutdown() throws PublishingException;

    public abstract int getPublicationStatus();

}
