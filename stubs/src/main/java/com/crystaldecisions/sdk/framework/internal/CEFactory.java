/* Stand-in for the platform's client API: the factory of enterprise sessions made from a security session (declared for the back end's calls). */
package com.crystaldecisions.sdk.framework.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

public class CEFactory
{
    public static CEFactory getFactory()
    {
        throw new UnsupportedOperationException();
    }

    /** An enterprise session for the user of the given security session. */
    public IEnterpriseSession makeSession(ISecuritySession session) throws SDKException
    {
        throw new UnsupportedOperationException();
    }
}
