/* Stand-in for the platform's repository client API: the delivery destinations of an object's scheduling info. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IDestinations extends Iterable<Object>
{
    int size();

    boolean isEmpty();

    Object get(int index);

    /** Adds a destination of the named destination plug-in. */
    IDestination add(String progID) throws SDKException;

    Object remove(int index);

    boolean isCleanup();

    void setCleanup(boolean cleanup);
}
