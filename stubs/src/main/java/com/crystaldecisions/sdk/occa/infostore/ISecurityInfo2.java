/* Stand-in for the platform's repository client API: the rights set on a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISecurityInfo2
{
    boolean checkRight(RightDescriptor right, boolean useCache) throws SDKException;

    IExplicitPrincipals getExplicitPrincipals();

    /** Whether the principal holds the right on the object. */
    boolean checkRight(RightDescriptor right, int principalID, boolean useCache) throws SDKException;

    /** Whether the principal holds the right (by id, for objects of the given kind; "" for any) on the object. */
    boolean checkRight(int rightID, String kind, int principalID, boolean useCache) throws SDKException;
}
