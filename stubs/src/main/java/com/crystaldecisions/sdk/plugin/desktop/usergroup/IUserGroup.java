/* Stand-in for the platform's client API: a user group object of the repository. */
package com.crystaldecisions.sdk.plugin.desktop.usergroup;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import java.util.Set;

public interface IUserGroup extends IInfoObject
{
    /** The ids of the groups this group belongs to directly. */
    Set<Integer> getParentGroups();
}
