/* Stand-in for the platform's repository client API: the files of a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

import java.io.File;
import com.crystaldecisions.sdk.exception.SDKException;

public interface IFiles
{
    boolean isEmpty();

    Object get(int index);

    void setUploadToFRSPromptly(boolean promptly);

    void append(int index, File file, boolean deleteAfterUpload) throws SDKException;

    void append(int index, byte[] data) throws SDKException;

    void addFile(File file, String directory, String extension, String name, String mimeType, boolean deleteAfterUpload) throws SDKException;

    int size();

    Object remove(int index);

    /** The file-store folder of the files; a file's path is this plus IFile.getActualName. */
    String getFRSPathURL();

    void addFile(File file) throws SDKException;

    void addFile(File file, boolean deleteAfterUpload) throws SDKException;

    void commit() throws SDKException;
}
