/* Stand-in for the platform's client API: the publishing service's state of a scope batch. */
package com.torvevia.sdk.plugin.desktop.scopebatch;

public interface IScopeBatchState
{
    /** The scope batch's processing status: 1 running, 2 failed, 3 succeeded. */
    int getStatus();

    void setStatus(int status);

    /** The scheduling step's status: 1 running, 2 failed, 3 succeeded. */
    int getSchedulingStatus();

    void setSchedulingStatus(int status);

    int getNumRemainingRecipients();

    void setNumRemainingRecipients(int count);

    /** The delivery step's status: 1 running, 2 failed, 3 succeeded. */
    int getDistributionStatus();

    void setDistributionStatus(int status);

    /** The post-processing step's status: 1 running, 2 failed, 3 succeeded. */
    int getPostProcessingStatus();

    void setPostProcessingStatus(int status);
}
