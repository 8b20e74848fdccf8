/* Stand-in for the platform's repository client API: the factory of repository stores. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.occamgr.IOCCAFactory;

public class InfoStoreFactory
{
    public static IOCCAFactory getFactory()
    {
        throw new UnsupportedOperationException();
    }
}
