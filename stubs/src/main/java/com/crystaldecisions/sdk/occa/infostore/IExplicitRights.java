/* Stand-in for the platform's repository client API: the rights set explicitly for one principal on a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitRights
{
    IExplicitRight add(RightDescriptor right);

    /** The explicit right, or null when it is not set. */
    IExplicitRight get(RightDescriptor right);
}
