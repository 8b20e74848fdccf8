/* Stand-in for the platform's repository client API: one right set explicitly for a principal on a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IExplicitRight
{
    void setGranted(boolean granted);
}
