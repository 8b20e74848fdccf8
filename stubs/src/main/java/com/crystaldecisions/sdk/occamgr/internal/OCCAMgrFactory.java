/* Stand-in for the platform's client API: the factory of client service managers: the repository stores of the
   stand-in repository, and the factory of the post-processing service. */
package com.crystaldecisions.sdk.occamgr.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.InfoStoreFactory;
import com.crystaldecisions.sdk.occamgr.IOCCAFactory;
import com.crystaldecisions.sdk.occamgr.IOCCAMgr;
import com.crystaldecisions.sdk.pojomgr.internal.IPOJOServiceFactory;

public class OCCAMgrFactory
{
    public static IOCCAMgr getOCCAMgr()
    {
        return new IOCCAMgr()
        {
            /** "InfoStore" and "InternalInfoStore" are the same store here. */
            public IOCCAFactory getOCCAFactory(String name)
            {
                return InfoStoreFactory.getFactory();
            }

            public Object getOCCAFactory2(String name)
            {
                return new IPOJOServiceFactory()
                {
                };
            }
        };
    }
}
