/* Stand-in for the platform's repository client API: the principals with rights set explicitly on a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitPrincipals
{
    IExplicitPrincipal add(int principalID);

    void setGlobalInheritFolders(boolean inherit);

    /** The principal's explicit entry, or null when it has none. */
    IExplicitPrincipal get(int principalID);
}
