/* Stand-in for the platform's client API: the security manager, which makes security sessions
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.exception.SDKException;

public interface ISecurityMgr
{
    /** The security session of a serialized enterprise session. */
    ISecuritySession getSession(String serializedSession) throws SDKException;
}
