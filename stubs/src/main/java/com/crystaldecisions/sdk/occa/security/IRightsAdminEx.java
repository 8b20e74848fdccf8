/* Stand-in for the platform's client API: the rights checks of a security session. */
package com.crystaldecisions.sdk.occa.security;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IRightsAdminEx
{
    /** Checks a right of one principal on another; 2 means granted. */
    int checkRight(int rightID, String kind, int principalID, int objectID) throws SDKException;
}
