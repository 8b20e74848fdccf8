/* Stand-in for the platform's repository client API: a principal with rights set explicitly on a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitPrincipal
{
    IExplicitRights getRights();
}
