/* Stand-in for the platform's repository client API: one file of a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IFile
{
    long getSize();

    String getName();

    /** The name of the file in the file store. */
    String getActualName();
}
