/* Stand-in for the platform's client API: the factory of one client service (such as the repository store). */
package com.crystaldecisions.sdk.occamgr;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

public interface IOCCAFactory
{
    Object makeOCCA(String cluster, ISecuritySession session) throws SDKException;
}
