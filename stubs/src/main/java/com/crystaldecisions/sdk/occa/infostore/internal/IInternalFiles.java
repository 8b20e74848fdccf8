/* Stand-in for the platform's repository client API: the internal view of an object's files. */
package com.crystaldecisions.sdk.occa.infostore.internal;

public interface IInternalFiles extends com.crystaldecisions.sdk.occa.infostore.IFiles
{
    boolean isFileEncrypted(int index);

    String getEncryptedCipherKey(int index);
}
