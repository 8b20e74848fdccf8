/* Stand-in for the platform's client API: the rights cache of a security session. */
package com.crystaldecisions.sdk.occa.security;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISecCacheControllerAdmin
{
    /** Starts a batch of cached rights. */
    void batch() throws SDKException;

    /** Caches a right of one principal on another, within the batch. */
    void cacheRight(int rightID, String kind, int principalID, int objectID) throws SDKException;

    void commit() throws SDKException;

    void rollback() throws SDKException;
}
