/* Stand-in for the platform's repository client API: a delivery destination in an object's scheduling info. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;

public interface IDestination
{
    String getName();

    IProperties properties();

    boolean isDeliverPerUser();

    /** Copies the plug-in's options into this destination. */
    void setFromPlugin(IDestinationPlugin plugin) throws SDKException;

    IDestinationFormats getDestinationFormats();

    IDestinationStaticDocuments getDestinationStaticDocuments();

    IDestinationPluginArtifactFormats getDestinationPluginArtifactFormats();
}
