/* Stand-in for the platform's repository client API: a repository file held by the file store. */
package com.crystaldecisions.sdk.occa.infostore;

import java.io.OutputStream;
import com.crystaldecisions.sdk.exception.SDKException;

public interface IRemoteFile extends IFile
{
    void download(String localFileName) throws SDKException;

    void download(OutputStream out) throws SDKException;

    void commit() throws SDKException;

    String getURL() throws SDKException;
}
