/* Stand-in for the platform's client API: the factory of security sessions and of the security manager; sessions
   are those logged on to the stand-in repository (standin.Platform). */
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.exception.SDKException;

import standin.Platform;

public class SecurityFactory
{
    public static SecurityFactory getFactory()
    {
        return new SecurityFactory();
    }

    public ISecurityMgr makeSecurityMgr()
    {
        return new ISecurityMgr()
        {
            public ISecuritySession getSession(String serializedSession) throws SDKException
            {
                return makeSecuritySession(serializedSession);
            }
        };
    }

    /** A new security session for the logged-on session with the given id. */
    public ISecuritySession makeSecuritySession(String sessionID) throws SDKException
    {
        ISecuritySession session = Platform.session(sessionID);
        if (session == null)
        {
            throw new SDKException("No session " + sessionID);
        }
        return session;
    }
}
