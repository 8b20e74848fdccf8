/* Stand-in for the platform's repository client API: the factory of repository stores: the store of a stand-in
   session. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.occamgr.IOCCAFactory;

import standin.Session;

public class InfoStoreFactory
{
    public static IOCCAFactory getFactory()
    {
        return new IOCCAFactory()
        {
            public Object makeOCCA(String cluster, ISecuritySession session)
            {
                return ((Session) session).infoStore();
            }
        };
    }
}
