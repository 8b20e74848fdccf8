/* Stand-in for the platform's client API: the manager of client services, handing out their factories by name. */
package com.crystaldecisions.sdk.occamgr;

public interface IOCCAMgr
{
    IOCCAFactory getOCCAFactory(String name);

    /** The factory of a named service of the platform (the post-processing service factory for its name). */
    Object getOCCAFactory2(String name);
}
