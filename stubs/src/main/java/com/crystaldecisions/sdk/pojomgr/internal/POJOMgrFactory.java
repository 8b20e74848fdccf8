/* Stand-in for the platform's client API: the factory of the service manager; a service is the first
   implementation of its interface that java.util.ServiceLoader finds (the post-processing service). */
package com.crystaldecisions.sdk.pojomgr.internal;

import java.util.Iterator;
import java.util.ServiceLoader;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.torvevia.sdk.oca2.publishing.postprocessing.IPublishingPostProcessingService;

public class POJOMgrFactory
{
    public static IPOJOMgr getPOJOMgr()
    {
        return new IPOJOMgr()
        {
            public Object makePOJO(String name, InvocationPolicy policy, String cluster, ISecuritySession session,
                IPOJOServiceFactory factory) throws SDKException
            {
                Iterator<IPublishingPostProcessingService> services =
                    ServiceLoader.load(IPublishingPostProcessingService.class).iterator();
                if (!services.hasNext())
                {
                    throw new SDKException("No service " + name);
                }
                return services.next();
            }
        };
    }
}
