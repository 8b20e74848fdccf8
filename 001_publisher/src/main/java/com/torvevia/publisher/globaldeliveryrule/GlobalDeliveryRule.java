package com.torvevia.publisher.globaldeliveryrule;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.PerformanceLoggingTimer;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.PublicationLogger;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.statusmonitor.IStatusMonitorConsumer;
import com.torvevia.publisher.statusmonitor.JobStatus;
import com.torvevia.publisher.statusmonitor.StatusMonitor;
import com.torvevia.publisher.statusmonitor.StatusMonitorConsumerHelper;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Locale;

/**
 * Class responsible for performing the Global Delivery Rule logic.
 *
 */
public class GlobalDeliveryRule
{
    private static ILogger LOG = LoggerManager.getLogger(GlobalDeliveryRule.class);

    /**
     * Performs the Global Delivery Rule logic.
     *
     * @param is the information store to use for scheduling the global delivery
     * rule document.
     * @param publication IPublication object that will be used by the global
     * delivery rule document.
     * @param adminLog logger that will be used to write the global delivery
     * rule result to the admin log.
     *
     * @return <code>false</code> if no global delivery rule document is
     * specified; otherwise the delivery skipped flag of the global delivery
     * rule job instance, or <code>true</code> if the document or the job
     * instance could not be found.
     *
     * @throws PublishingException if the global delivery rule fails.
     */
    public static boolean checkGlobalDeliveryRule(IInfoStore is, IPublication publication, ILogger adminLog)
            throws PublishingException
    {
        int docID = -1;
        String expression = null;

        // Find global delivery rule document ID and expression for the
        // publication. If the delivery rule doc ID is -1, then no document
        // has been specified.
        docID = publication.getGlobalDeliveryRuleDocID();

        // A value of -1 means no rule document is set, so delivery is not skipped.
        if (docID == -1)
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info("No global delivery rule document specified.  Global delivery rule will not be run.");
            }
            return false;
        }

        // Document has been specified so an expression should be present.
        expression = publication.getGlobalDeliveryRuleExpression();

        // A document without an expression is a configuration error and fails the publication; it
        // is not treated as "no rule".
        if (expression == null)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("Global delivery rule document specified but expression is not specified.  Global delivery rule has failed.");
            }
            if (adminLog.isErrorEnabled())
            {
                adminLog.error(new LogContext(LogResourceCode.GlobalDeliveryCodes.INVALID_EXPRESSION, null));
            }
            throw new PublishingException.EmptyGlobalDeliveryRuleExpression();
        }

        // query for global delivery rule document
        IInfoObjects infoObjs = null;
        try
        {
            // The batch size is 1 because the query filters on one SI_ID and only the first object
            // is read.
            infoObjs = SDKHelper.queryNextBatchOfObjects(is, "SI_ID FROM CI_INFOOBJECTS", "SI_ID=" + docID, null, SDKHelper.TOP_N.ONE);
        }
        catch (SDKException sdkExp)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("Unable to query global delivery document with ID " + docID + ".", sdkExp);
            }
            if (adminLog.isErrorEnabled())
            {
                adminLog.error(new LogContext(LogResourceCode.GlobalDeliveryCodes.UNABLE_QUERY_GLOBALDELIVERYRULE_DOCUMENT, new Object[] { new Integer(docID) }), sdkExp);
            }
            throw new PublishingException.SDKException(sdkExp);
        }

        // If no object matches the ID, this block is skipped and the method returns true, which
        // reports delivery as skipped.
        if (infoObjs.size() > 0)
        {

            // The doc ID represents and InfoObject but is not an IPublicationInfo
            // object.
            if(!(infoObjs.get(0) instanceof IPublicationInfo))
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("Invalid Global delivery rule document with CUID " + docID + ".");
                }
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(new LogContext(LogResourceCode.GlobalDeliveryCodes.INVALID_DOCUMENT, new Object[] { new Integer(docID) }));
                }
                throw new PublishingException.InvalidGlobalDeliveryRuleDocument(docID);
            }

            // We have a valid document
            IPublicationInfo doc = (IPublicationInfo) infoObjs.get(0);

            // Set publication as global delivery rule job
            doc.setPublicationGlobalDeliveryRuleJob(true);

            // cast IPublicationInfo to IProcessingPublicationInfo
            IProcessingPublicationInfo processPublicationInfo = (IProcessingPublicationInfo) doc;


            // The flag, expression and alert setting must all be set on the object before
            // is.schedule, because scheduling submits these property values.
            try
            {
            // set expression for publication
                processPublicationInfo.setDeliveryRuleExpression(expression);

                if (LOG.isInfoEnabled())
                {

                    LOG.info(" devilery rule expression is " + publication.getGlobalDeliveryRuleExpression());
                }

                // read and update the boolean value denoting the deliverIf alert
                // is true or not.
                processPublicationInfo.setDeliverIfAlertIsTrue(publication.isGlobalDeliverIfAlertIsTrue());

                if (LOG.isInfoEnabled())
                {

                    LOG.info(" Deliver if alert is true value is " + publication.isGlobalDeliverIfAlertIsTrue());
                }

            // schedule the global delivery rule document
                is.schedule(infoObjs);

            // Get new job ID for global delivery rule document
                IProperty newJobIdProp = ((IInfoObject) doc).properties().getProperty(CePropertyID.SI_NEW_JOB_ID);
                // SI_NEW_JOB_ID is filled in by is.schedule, so this read must come after
                // scheduling and not before.
                int jobID = ((Integer) newJobIdProp.getValue()).intValue();
                if (LOG.isInfoEnabled())
                {
                    LOG.info("Global Delivery Rule Job has ID [" + jobID + "]");
                }


            // Wait for global delivery rule document to finish
                PerformanceLoggingTimer timer = PerformanceLoggingTimer
                    .startTimer("Waiting for global delivery rule job to complete [Publication ID: " + publication.getID()
                        + ", job ID: " + jobID + "]");
                // This blocks until the job reaches a final status, and progress is passed to the
                // consumer below.
                boolean success = StatusMonitor.waitForJobToComplete(is, jobID,
                        new GlobalDeliveryRuleStatusMonitorConsumer(publication, adminLog));
                timer.stop();

                // A failed or unfinished job throws here instead of falling through to the
                // delivery-skipped query.
                if (!success)
                {
                    throw new PublishingException.GlobalDeliveryRuleDocumentSchedulingFailed();
                }

            // Query the global delivery rule document instance
                IInfoObjects objs = SDKHelper.queryNextBatchOfObjects(is,
                        "SI_ID, SI_PROCESSINFO.SI_DELIVERY_SKIPPED FROM CI_INFOOBJECTS", "SI_ID=" + jobID, null, SDKHelper.TOP_N.ONE);

                // If the finished instance cannot be found, control reaches the final return,
                // which reports delivery as skipped.
                if (objs != null && objs.size() > 0)
                {
                    IInfoObject instance = (IInfoObject) objs.get(0);

                    // The rule job records whether its delivery condition skipped delivery, and
                    // the publication uses that same result.
                    return ((IProcessingPublicationInfo) instance).getDeliverySkipped();
                }
            }
            catch (SDKException sdkExp)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("An SDKException was caught while processing global delivery document.", sdkExp);
                }
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(new LogContext(LogResourceCode.CommonCodes.SDK_ERROR, new Object[] {}), sdkExp);
                }
                throw new PublishingException.SDKException(sdkExp);
            }
        }

        // This is reached only when the document or the job instance was not found.
        return true;
    }

    /**
     * This consumer reports rule-job progress to the publication's status and logs a failure to
     * the admin log.
     */
    private static class GlobalDeliveryRuleStatusMonitorConsumer implements IStatusMonitorConsumer
    {
        private final IPublication m_publication;

        private final ILogger m_adminLog;

        private final Locale m_locale;

        public GlobalDeliveryRuleStatusMonitorConsumer(IPublication publication, ILogger adminLog)
        {
            m_publication = publication;
            m_adminLog = adminLog;
            // The locale comes only from a PublicationLogger; any other logger gives null.
            m_locale = adminLog instanceof PublicationLogger ? ((PublicationLogger) adminLog).getLocale() : null;
        }

        public void onJobComplete(JobStatus jobStatus)
        {
            try
            {
                // status 1: job succeeded, status 3: job failed
                if ((jobStatus.status != 1)
                        && (jobStatus.status != 3))
                {
                    // While the job is still running, its status is copied onto the publication.
                    StatusMonitorConsumerHelper.updatePublicationStatusWhileWaitingForJob(m_publication, jobStatus,
                            StatusMonitorConsumerHelper.JobType.GLOBAL_DELIVERY_RULE_JOB);
                }
                else
                {
                    // The job has finished, so remove the status info
                    // property from the publication.
                    m_publication.properties().remove(PropertyIDs.SI_STATUSINFO);

                    // Only status 3 is logged, because a success needs no admin log entry.
                    if (jobStatus.status == 3)
                    {
                        if (LOG.isErrorEnabled())
                        {
                            LOG.error("Failed to schedule global delivery rule document");
                        }
                        if (m_adminLog.isErrorEnabled())
                        {
                            m_adminLog.error(new LogContext(LogResourceCode.GlobalDeliveryCodes.GLOBALDELIVERYRULE_DOCUMENT_SCHEDULE_FAILED, new Object[] {new Integer(jobStatus.jobID), jobStatus.errorMessage}));
                        }
                    }
                }
            }
            catch (SDKException sdkExp)
            {
            }
        }

        public Locale getLocale()
        {
            return m_locale;
        }

        public String toString()
        {
            return this.getClass().getName();
        }
    }
}
