/* Stand-in for the platform's client API: the options of the disk destination. */
package com.crystaldecisions.sdk.plugin.destination.diskunmanaged;

import java.util.List;
import com.crystaldecisions.sdk.plugin.destination.common.IDestinationOutputByDocs;
import com.crystaldecisions.sdk.plugin.destination.internal.DestinationFiles;

public interface IDiskUnmanagedOptions
{
    /** The repository file locations of the documents to deliver. */
    List getInputFiles();

    /** The names to deliver the input files under, in the same order. */
    List getDestinationFiles();

    IDestinationOutputByDocs<String, DestinationFiles> getDestinationFilesByDocs();
}
