/* Stand-in for the platform's repository client API: the internal repository store (copying and scheduling jobs). */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

public interface IInternalInfoStore extends com.crystaldecisions.sdk.occa.infostore.IInfoStore
{
    void schedule(IInfoObjects objects, boolean atomic, boolean scheduleNow) throws SDKException;
}
