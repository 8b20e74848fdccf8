/* Stand-in for the platform's repository client API: one plug-in artifact format sent to a destination. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IDestinationPluginArtifactFormat
{
    /** The class name of the post-processing plug-in whose artifacts go to the destination. */
    String getFormat();

    void setFormat(String format);

    int getDistributionMode();

    void setDistributionMode(int mode);
}
