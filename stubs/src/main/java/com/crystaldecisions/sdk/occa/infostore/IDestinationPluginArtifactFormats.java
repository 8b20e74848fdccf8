/* Stand-in for the platform's repository client API: the plug-in artifact formats sent to a destination. */
package com.crystaldecisions.sdk.occa.infostore;

import java.util.Iterator;

public interface IDestinationPluginArtifactFormats
{
    int size();

    Object get(int index);

    Iterator iterator();

    IDestinationPluginArtifactFormat add();
}
