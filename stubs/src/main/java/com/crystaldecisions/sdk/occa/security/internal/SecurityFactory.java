/* Stand-in for the platform's client API: the factory of security sessions and of the security manager (declared for the back end's calls). */
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.exception.SDKException;

public class SecurityFactory
{
    public static SecurityFactory getFactory()
    {
        throw new UnsupportedOperationException();
    }

    public ISecurityMgr makeSecurityMgr()
    {
        throw new UnsupportedOperationException();
    }

    /** A new security session for the logged-on session with the given id. */
    public ISecuritySession makeSecuritySession(String sessionID) throws SDKException
    {
        throw new UnsupportedOperationException();
    }
}
