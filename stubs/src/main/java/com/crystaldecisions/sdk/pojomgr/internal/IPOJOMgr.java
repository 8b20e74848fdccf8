/* Stand-in for the platform's client API: the manager of in-process platform services. */
package com.crystaldecisions.sdk.pojomgr.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

public interface IPOJOMgr
{
    /** Where the service runs. */
    enum InvocationPolicy
    {
        REMOTE_INVOCATION
    }

    /** A proxy of the named service, for the session. */
    Object makePOJO(String name, InvocationPolicy policy, String cluster, ISecuritySession session,
        IPOJOServiceFactory factory) throws SDKException;
}
