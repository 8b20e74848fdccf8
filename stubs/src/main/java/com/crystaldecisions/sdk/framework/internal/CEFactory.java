/* Stand-in for the platform's client API: the factory of enterprise sessions made from a security session (a
   stand-in session is both). */
package com.crystaldecisions.sdk.framework.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

public class CEFactory
{
    public static CEFactory getFactory()
    {
        return new CEFactory();
    }

    public IEnterpriseSession makeSession(ISecuritySession session) throws SDKException
    {
        return (IEnterpriseSession) session;
    }
}
