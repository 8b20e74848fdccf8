/* Stand-in for the platform's client API: the factory of client service managers. */
package com.crystaldecisions.sdk.occamgr.internal;

import com.crystaldecisions.sdk.occamgr.IOCCAMgr;

public class OCCAMgrFactory
{
    public static IOCCAMgr getOCCAMgr()
    {
        throw new UnsupportedOperationException();
    }
}
