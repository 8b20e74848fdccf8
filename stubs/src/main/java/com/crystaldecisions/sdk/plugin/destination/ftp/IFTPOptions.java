/* Stand-in for the platform's client API: the options of the FTP destination. */
package com.crystaldecisions.sdk.plugin.destination.ftp;

import java.util.List;
import com.crystaldecisions.sdk.plugin.destination.common.IDestinationOutputByDocs;
import com.crystaldecisions.sdk.plugin.destination.internal.DestinationFiles;

public interface IFTPOptions
{
    /** The repository file locations of the documents to deliver. */
    List getInputFiles();

    /** The names to deliver the input files under, in the same order. */
    List getDestinationFiles();

    IDestinationOutputByDocs<String, DestinationFiles> getDestinationFilesByDocs();
}
