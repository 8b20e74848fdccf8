/*
 * Holds one job's ID, numeric schedule status, and optionally its fetched job object and error
 * text, as a plain mutable holder.
 */
package com.torvevia.publisher.statusmonitor;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

// Simple struct for returning job info
public class JobStatus
{
    public int jobID;
    /**
     * Values 1 and 3 mark a finished job, success and failure; others mean still running.
     */
    public int status;
    public IInfoObject job;
    public String errorMessage;

    /**
     * Leaves job and errorMessage null, so readers must check both.
     */
    public JobStatus(int jobID, int status)
    {
        this.jobID = jobID;
        this.status = status;
        this.job = null;
        this.errorMessage = null;
    }

    public JobStatus(int jobID, int status, IInfoObject job, String errorMessage)
    {
        this.jobID = jobID;
        this.status = status;
        this.job = job;
        this.errorMessage = errorMessage;
    }
}
