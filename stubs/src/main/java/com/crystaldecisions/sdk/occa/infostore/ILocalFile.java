/* Stand-in for the platform's repository client API: a repository file copied to this machine. */
package com.crystaldecisions.sdk.occa.infostore;

import java.io.File;

public interface ILocalFile extends IFile
{
    File getFile();
}
