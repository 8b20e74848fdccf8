/* Stand-in for the platform's client API: the factory of the in-process service manager. */
package com.crystaldecisions.sdk.pojomgr.internal;

public class POJOMgrFactory
{
    public static IPOJOMgr getPOJOMgr()
    {
        throw new UnsupportedOperationException();
    }
}
