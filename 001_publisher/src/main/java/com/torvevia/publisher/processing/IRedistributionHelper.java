/*
 * Contract for deciding what a rerun or redistribution of a publication covers. It lists the
 * principals and dynamic recipients to rerun or exclude, tests single scopes and IDs, and tells
 * whether the job is a redistribution, a failure retry or a reschedule.
 */
package com.torvevia.publisher.processing;

import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;

import java.util.Collection;

public interface IRedistributionHelper
{

    public abstract Collection<Integer> getRerunPrincipals() throws SDKException;

    /**
     * Dynamic recipients come back as plain Objects, while principals are Integer IDs.
     */
    public abstract Collection<Object> getRerunDynamicRecipients() throws SDKException;

    public abstract Collection<Integer> getExcludedPrincipals() throws SDKException;

    public abstract boolean checkRerunScope(IScopeBatchScope scope) throws SDKException;

    public abstract void createRedistributionInfo(IPublication publication) throws SDKException;

    public abstract boolean isRerunForAllPrincipals();

    public abstract boolean isRerunForAllRecipients();

    public abstract boolean isRerunForPrincipal(String id);

    public abstract boolean isRerunForRecipient(String id);

    public abstract boolean isRedistributionJob();
    
    public abstract boolean isFailureRetryJob();

    /**
     * Unlike the other checks, this one needs an adaptable info store and the publication.
     */
    public abstract boolean isReschedule(IAdaptableInfoStore adaptableInfoStore, IPublication publication)
            throws SDKException;
}
