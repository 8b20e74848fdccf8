package com.torvevia.publisher.statusmonitor;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.processing.JobHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The StatusMonitor provides APIs that block until publication-related jobs have completed.
  */
public class StatusMonitor
{
    private static ILogger LOG = LoggerManager.getLogger(StatusMonitor.class);

    /**
     * Seconds added to the poll wait after each poll; waitForJobsToComplete doubles its local copy
     * after every round of ten polls.
     */
    public static double DefaultWaitIntervalIncrementor = 0.5;
    /**
     * Upper bound, in seconds, on any single wait between polls.
     */
    public static double WaitIntervalMax = 300.0;

    /** Callers are blocked until the specified target job completes.
      * @param infoStore The InfoStore used to query status.
      * @param job The ID of the CMS job.
      * @param consumer Receives callbacks for interested job status changes while we wait. May be null.
      * @return Whether the completed job was successful.
      * @throws SDKException
      * @throws PublishingException.JobStatusNotFound
      */
    public static boolean waitForJobToComplete(IInfoStore infoStore, int job, IStatusMonitorConsumer consumer) throws SDKException, PublishingException.JobStatusNotFound
    {
        Collection jobs = new LinkedList<Integer>();
        jobs.add(new Integer(job));
        // Wraps the single ID in a collection; the result is true only if that job ends with
        // status 1.
        return waitForJobsToComplete(infoStore, jobs, consumer);
    }

    /** Callers are blocked until the specified target job completes.
     * @param queryer The StatusQueryer used to query status.
     * @param job The ID of the CMS job.
     * @param consumer Receives callbacks for interested job status changes while we wait. May be null.
     * @return Whether the completed job was successful.
     * @throws SDKException
     * @throws PublishingException.JobStatusNotFound
     */
   public static boolean waitForJobToComplete(int job, StatusQueryer queryer, IStatusMonitorConsumer consumer) throws SDKException, PublishingException.JobStatusNotFound
   {
       Collection jobs = new LinkedList<Integer>();
       jobs.add(new Integer(job));
       return waitForJobsToComplete(jobs, DefaultWaitIntervalIncrementor, consumer, queryer);
   }

   /**Callers are blocked until all of the specified target jobs are complete.
      * @param infoStore The InfoStore used to query status.
      * @param jobs The collection of CMS job IDs to wait for. Should be Integers.
      * @param consumer Receives callbacks for interested job status changes while we wait. May be null.
      * @return True only if all jobs are successfully complete.
      * @throws SDKException
      * @throws PublishingException.JobStatusNotFound
      */
    public static boolean waitForJobsToComplete(IInfoStore infoStore, Collection jobs, IStatusMonitorConsumer consumer) throws SDKException, PublishingException.JobStatusNotFound
    {
        // A null consumer gives the queryer a null locale.
        return StatusMonitor.waitForJobsToComplete(jobs, DefaultWaitIntervalIncrementor, consumer, new InfoStoreStatusQueryer(infoStore, consumer==null ? null : consumer.getLocale()));
    }

     /**Callers are blocked until all of the specified target jobs are complete.
       * @param infoStore The InfoStore used to query status.
       * @param jobs The collection of CMS job IDs to wait for. Should be Integers.
       * @param consumer Receives callbacks for interested job status changes while we wait. May be null.
       * @return True only if all jobs are successfully complete.
       * @throws SDKException
       * @throws PublishingException.JobStatusNotFound
       */
     public static boolean waitForJobsToComplete(IInternalInfoStore infoStore, Collection jobs, IStatusMonitorConsumer consumer) throws SDKException, PublishingException.JobStatusNotFound
     {
         return StatusMonitor.waitForJobsToComplete(jobs, DefaultWaitIntervalIncrementor, consumer, new InfoStoreStatusQueryer(infoStore, consumer==null ? null : consumer.getLocale()));
     }

    /**Callers are blocked until all of the specified target jobs are complete.
       * @param jobs The collection of CMS job IDs to wait for. Should be Integers.
       * @param waitIntervalIncrementor The interval (in seconds) to wait between successive polls of the CMS.
       * @param consumer Receives callbacks for interested job status changes while we wait. May be null.
       * @param queryer The StatusQueryer used to query status.
       * @return True only if all jobs are successfully complete.
       * @throws SDKException
       * @throws PublishingException.JobStatusNotFound
       */
    protected static boolean waitForJobsToComplete(Collection jobs, double waitIntervalIncrementor, IStatusMonitorConsumer consumer, StatusQueryer queryer) throws SDKException, PublishingException.JobStatusNotFound
    {
        // return value. Assume all jobs successful until proven otherwise.
        boolean allJobsSuccessful = true;

        // List of jobs we're still waiting to complete
        List remainingJobs = new LinkedList(jobs);

        // internal wait interval. Initialize to input param. Displays as seconds; computations are in ms.
        double waitInterval = waitIntervalIncrementor;

        // Record of the "most-recent" job notified in a consumer callback
        JobStatus pending = null;

        while (!remainingJobs.isEmpty())
        {
            // Each round is ten polls. With the default 0.5 s step, the waits in the first round
            // are 0.5, 1.0 ... 5.0 s; in the next round the step becomes 1.0, so they climb 6.0,
            // 7.0 ... up to the 300 s cap.
            for(int i = 0; i < 10; i++)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Status Monitor polling CMS at time [" + System.currentTimeMillis() + "]");
                }

                // Get the status of the outstanding jobs
                Map jobStatus = queryer.queryForStatus(remainingJobs);

                // make sure we got a result for every job we queried for
                if ((jobStatus.size() != remainingJobs.size()) && LOG.isWarnEnabled())
                {
                    Collection missingJobs = new LinkedList();
                    for (int j = 0; j < remainingJobs.size(); j++)
                    {
                        Integer jobID = (Integer)remainingJobs.get(j);
                        if (!jobStatus.containsKey(jobID))
                            missingJobs.add(jobID);
                    }
                    LOG.warn("StatusMonitor query for job status did not return results for jobs with IDs ["
                        + SDKHelper.buildIDList(missingJobs) + "]");
                }

                // For each job on my list, pull out its status and evaluate it
                for (int j = 0; j < remainingJobs.size(); j++)
                {
                    // get the ID and status of the job we're currently querying
                    Integer jobID = (Integer)remainingJobs.get(j);
                    JobStatus jStatus = (JobStatus)jobStatus.get(jobID);

                    if (jStatus == null) // Hmm, there's a job we can't find. Abort.
                    {
                        if (LOG.isErrorEnabled())
                        {
                            LOG.error("StatusMonitor could not find job status for job with ID ["
                                + jobID + "]");
                        }
                        throw new PublishingException.JobStatusNotFound(jobID.toString());
                    }

                    // If the job is complete (status 1 or 3), remove it from the list
                    if ((jStatus.status == 1) || (jStatus.status == 3))
                    {
                        if (jStatus.status == 3)
                        {
                            allJobsSuccessful = false;
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug("StatusMonitor found unsuccessful job with ID ["
                                    + jobID + "]");
                            }
                        }
                        else
                        {
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug("StatusMonitor found successful job with ID ["
                                    + jobID + "]");
                            }
                        }

                        // Notify the consumer that this job completed.
                        if (consumer != null)
                        {
                            consumer.onJobComplete(jStatus);
                        }

                        // Remove this one from the list collection; the job that follows moves to index j
                        remainingJobs.remove(j--);
                    }
                    else if (consumer != null) // job not completed...any change since we last checked?
                    {
                        boolean notify = false;

                        // With no job tracked, notification happens only when i & 7 == 7, which is
                        // poll 7 of each ten-poll round.
                        if (pending == null) // If we have no outstanding job, occasionally notify with this one.
                        {
                            if ((i & 0x0007) == 0x0007)
                            {
                                pending = jStatus;
                                notify = true;
                            }
                        }
                        else if (pending.jobID == jobID.intValue()) // Is it the same job we notified last time?
                        {
                            if (pending.status != jStatus.status) // If so, only notify on change.
                            {
                                pending = jStatus;
                                notify = true;
                            }
                        }

                        if (notify)
                        {
                            // notify the consumer of the non completed job
                            consumer.onJobComplete(pending);
                        }
                    }
                }

                // If we've reduced the list to zero, we're done.
                if (remainingJobs.isEmpty())
                {
                    break;
                }

                // Still waiting.
                try
                {
                    // Pause a bit, then check again.
                    Thread.sleep(Math.round(waitInterval * 1000));
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored and the wait is given up: the jobs still
                    // running are not known to be successful.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // The wait grows linearly within a round and is capped at WaitIntervalMax.
                waitInterval += waitIntervalIncrementor;
                if (waitInterval > WaitIntervalMax)
                {
                    waitInterval = WaitIntervalMax;
                }
            }

            // No response after a full set of iterations? Back off and wait a bit longer.
            waitIntervalIncrementor *= 2;
        }

        return allJobsSuccessful;
    }

    /** Encapsulates differences in querying CMS based on whether one is using IInternalInfoStore.
      */
    public interface StatusQueryer
    {
        /** Queries for the specified CMS job status.
          * @param jobs a collection of the job IDs for which to query.
          * @return Map of status information keyed on job IDs. Should be Integers.
          * @throws SDKException
          */
        public Map queryForStatus(Collection jobs) throws SDKException;
    }

    /** A StatusQueryer implementation for publisher. Queries the CMS using the provided InfoStore
      */
    public static class InfoStoreStatusQueryer implements StatusQueryer
    {
        /** These are populated during component initialization.
          */
        private SDKHelper.IInfoStoreAdapter m_infoStoreAdapter = null;
        private Locale m_locale = null;

        public InfoStoreStatusQueryer(IInfoStore infoStore, Locale locale)
        {
            m_infoStoreAdapter = SDKHelper.makeInfoStoreAdapter(infoStore);
            m_locale = locale;
        }

        public InfoStoreStatusQueryer(IInternalInfoStore infoStore, Locale locale)
        {
            m_infoStoreAdapter = SDKHelper.makeInfoStoreAdapter(infoStore);
            m_locale = locale;
        }

        /** Queries for the specified CMS job status.
         * @param jobs a collection of the job IDs for which to query.
         * @return Map of status information keyed on job IDs. Should be Integers.
         * @throws SDKException
         */
        public Map queryForStatus(Collection jobs) throws SDKException
        {
             // Status map that we're going to build
             Map jobStatus = new HashMap();

             // Properties to fetch for each job
             String select = "SI_ID, SI_SCHEDULE_STATUS, SI_ERROR_MESSAGE, SI_SCHEDULEINFO.SI_OUTCOME, SI_STATUSINFO, SI_WARNING_MESSAGE, SI_PUBLICATION_DOCUMENT_PROCESSING_LOGS from CI_INFO" + "OBJECTS";

             // build the where clause
             StringBuffer where = new StringBuffer("SI_ID in (");
             // IDs are joined with commas, so three jobs give "SI_ID in (1,2,3)". An empty
             // collection gives "SI_ID in ()".
             for (Iterator iter = jobs.iterator(); iter.hasNext();)
             {
                 Integer job = (Integer)iter.next();
                 where.append(job);

                 if (iter.hasNext())
                 {
                     where.append(",");
                 }
             }
             where.append(")");
             if (LOG.isDebugEnabled())
             {
                 LOG.debug("Status Monitor where string: "  + where.toString());
             }
             IInfoObjects objs = null;
             // Results are paged 1000 at a time, and a full page triggers a request for the next
             // page; a null batch ends the query and returns what has been gathered so far.
             do
             {
                 objs = SDKHelper.queryNextBatchOfObjects(m_infoStoreAdapter, select, where.toString(), objs, SDKHelper.TOP_N.THOUSAND);
                 if (objs == null)
                     return jobStatus;

                 for (int i = 0; i < objs.size(); i++)
                 {
                    IInfoObject obj = (IInfoObject)objs.get(i);
                    String errorMessage = obj.getSchedulingInfo().getErrorMessage(m_locale);
                    // When the scheduling error text is null or blank, the status info text is
                    // used.
                    if (!(errorMessage != null && errorMessage.trim().length() > 0))
                    {
                        errorMessage = JobHelper.getStatusInfo(obj, m_locale);
                    }
                    jobStatus.put(new Integer(obj.getID()), new JobStatus(obj.getID(), obj.getSchedulingInfo().getStatus(), obj, errorMessage));
                }
             }
             while (objs.size() >= SDKHelper.TOP_N.THOUSAND);

             return jobStatus;
        }
    }
}
