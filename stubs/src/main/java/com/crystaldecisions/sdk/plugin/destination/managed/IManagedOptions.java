/* Stand-in for the platform's client API: the options of the inbox (managed) destination. */
package com.crystaldecisions.sdk.plugin.destination.managed;

import java.util.List;

public interface IManagedOptions
{
    boolean isInstanceAsParent();

    String getTargetObjectName();

    void setTargetObjectName(String name);

    IOptionsByDocs getOptionsByDocs();

    List getInputFiles();

    /** The IDs of the users whose inboxes receive the documents. */
    List getDestinations();

    void setKeepSavedData(boolean keepSavedData);
}
