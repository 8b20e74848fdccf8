/* Stand-in for the platform's client API: a user object of the repository. */
package com.crystaldecisions.sdk.plugin.desktop.user;

import com.crystaldecisions.sdk.exception.SDKException;
import java.util.Set;

public interface IUser extends com.crystaldecisions.sdk.occa.infostore.IInfoObject
{
    String getFullName() throws SDKException;

    String getEmailAddress() throws SDKException;

    /** The ids of the groups the user belongs to directly. */
    Set<Integer> getGroups();
}
