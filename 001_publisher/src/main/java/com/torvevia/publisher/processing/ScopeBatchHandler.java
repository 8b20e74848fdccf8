package com.torvevia.publisher.processing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.PerformanceLoggingTimer;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.adaptableinfostore.InfoStoreAdaptor;
import com.torvevia.publisher.distribution.DistributionHelper;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.postprocessing.PostProcessingHelper;
import com.torvevia.publisher.scheduling.SchedulingHelper;
import com.torvevia.publisher.staticdocuments.StaticDocumentCopyHelper;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatchState;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The class is used to control the running of the scope batch within its own thread.
 */
public class ScopeBatchHandler implements Runnable
{
    /**
     * The logger used to log all messages.
     */
    private static ILogger LOG = LoggerManager.getLogger(ScopeBatchHandler.class);

    /**
     * The logger used to log administrator messages.
     */
    private ILogger m_adminLog = null;
    /**
     * The infostore session.
     */
    ISecuritySession m_session = null;

    /**
     * Infostore session using the IPS user object from the server.
     */
    ISecuritySession m_serverSession = null;

    /**
     * The publication.
     */
    IPublication m_publication = null;

    /**
     * The scope batch.
     */
    IScopeBatch m_scopeBatch = null;

    /**
     * A helper class to allow us to arbitrate commits of multiple interleaving threads.
     */
    CommitHelper m_commitHelper = null;

    /**
     * The helper to handle redistribution.
     */
    IRedistributionHelper m_redistributionHelper = null;

    /**
     * The status information for the scope batches.
     */
    HashMap<Integer, Integer> m_scopeBatchStatus = null;

    /**
     * Shared with the other handlers of the same publication; each handler adds its own batch's
     * recipient count to it once per run.
     */
    private final AtomicInteger m_processedRecipientCount;

    /**
     * Shared running total of recipients that succeeded across all scope batches of the
     * publication, updated atomically because handlers run on separate threads.
     */
    private final AtomicInteger m_succeededRecipientCount;

    /*****************************************************************************************************
     * PUBLIC CLASS FUNCTIONS
     *****************************************************************************************************/

    /**
     * The constructor for the class.
     *
     * @param session
     *            The frontend session.
     * @param serverSession
     *            The IPS user object InfoStore session.
     * @param publication
     *            The Publication object.
     * @param scopeBatch
     *            The scope batch object.
     * @param redistributionHelper
     *            The redistribution helper.
     * @param scopeBatchStatus
     *            The scope batch status.
     * @param processedRecipientCount
     *            The number of processed recipients.
     * @param succeededRecipientCount
     *            The number of successfully processed recipients.
     * @param adminLog
     *            The administrator logger.
     */
    public ScopeBatchHandler(ISecuritySession session,
                             ISecuritySession serverSession,
                             IPublication publication,
                             IScopeBatch scopeBatch,
                             IRedistributionHelper redistributionHelper,
                             HashMap<Integer, Integer> scopeBatchStatus,
                             AtomicInteger processedRecipientCount,
                             AtomicInteger succeededRecipientCount,
                             ILogger adminLog)
    {
        m_adminLog = adminLog;
        m_session = session;
        m_serverSession = serverSession;
        m_publication = publication;
        m_scopeBatch = scopeBatch;
        // Each handler gets its own commit helper; it is handed to the distribution phase and used
        // for the final state commits below.
        m_commitHelper = new CommitHelper();
        m_redistributionHelper = redistributionHelper;
        m_scopeBatchStatus = scopeBatchStatus;
        m_processedRecipientCount = processedRecipientCount;
        m_succeededRecipientCount = succeededRecipientCount;
    }

    /**
     * The thread run method.
     *
     * @see java.lang.Runnable#run()
     */
    @SuppressWarnings("synthetic-access")
    public void run()
    {
        // Create the performance logging timer
        PerformanceLoggingTimer scopeBatchTimer = PerformanceLoggingTimer.startTimer("Scope batch processing [Publication ID: "
                                                                                     + m_publication.getID()
                                                                                     + ", scope batch ID: "
                                                                                     + m_scopeBatch.getID()
                                                                                     + "]");
        // Stays 0 if reading the remaining count throws, so a failed run then adds nothing to the
        // shared counters.
        int numRecipientsToProcess = 0;

        LOG.info("Starting ScopeBatch handling in thread [" + Thread.currentThread().getId() + "] [scope batch ID: "
                 + m_scopeBatch.getID() + "]");
        
        // Any Throwable from here to the final state update is caught below, so a failing batch is
        // recorded as status 2 in the shared map instead of ending the thread silently.
        try
        {
            // A negative remaining count means the recipients have to be counted
            numRecipientsToProcess = m_scopeBatch.getPublicationServiceState().getNumRemainingRecipients();
            // Only a negative stored count triggers a full count; zero is taken as is, so a batch
            // with no remaining recipients adds nothing to the totals.
            if (numRecipientsToProcess < 0)
            {
                numRecipientsToProcess = countAllRecipients();
            }

            // Retrieve state from Scope-Batch
            IScopeBatchState state = m_scopeBatch.getPublicationServiceState();

            // Check if a scope-batch is already finished (this can happen if this is a re-run job!)
            if (state.getStatus() == 3)
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("Processing was previously successful for ScopeBatch [" + m_scopeBatch.getID()
                             + "].  It will not be rerun.");
                }

                // On rerun, skip successful scope-batches.
                return;
            }

            // Fall-through means that this is either a new scope-batch,
            // or a scope-batch that was previously not successfully finished (i.e. one where we need to
            // re-run the scope batch on rerun).
            //
            // Starting new scope-batch:
            state.setStatus(1);

            // Create an InfoStore object for this thread
            boolean successful = true;
            // These stay null if store creation throws, which the null check below treats the same
            // as a store that was never returned.
            IInfoStore infoStore = null;
            IInternalInfoStore internalInfoStore = null;
            IInfoStore serverInfoStore = null;
            // Kept so the error log below can attach the cause; it is null when a store simply
            // came back null.
            SDKException sdke = null;

            try
            {
                infoStore = SDKHelper.createInfoStore(m_session);
                internalInfoStore = SDKHelper.createInternalInfoStore(m_session);
                serverInfoStore = SDKHelper.createInfoStore(m_serverSession);
            }
            catch (SDKException e)
            {
                // Note: the error is logged below.
                sdke = e;
            }

            // Did we get all the stores specified?
            if ((infoStore == null) || (internalInfoStore == null) || (serverInfoStore == null))
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("Unable to find the infostore service", sdke);
                }

                if (m_adminLog.isErrorEnabled())
                {
                    m_adminLog.error(new LogContext(LogResourceCode.CommonCodes.INVALID_INFOSTORE, new Object[0]), sdke);
                }

                // Thrown after logging so the outer catch marks this batch as status 2; no state
                // commit is attempted on this path.
                throw new PublishingException.InvalidInfoStore();
            }

            // Create the performance logging timer
            PerformanceLoggingTimer timer = PerformanceLoggingTimer.startTimer("Scope batch scheduling phase [Publication ID: "
                                                                               + m_publication.getID()
                                                                               + ", scope batch ID: "
                                                                               + m_scopeBatch.getID()
                                                                               + "]");

            // Use the scheduling helper to schedule the scope-batch
            successful = new SchedulingHelper(m_session,
                                              infoStore,
                                              internalInfoStore,
                                              serverInfoStore,
                                              m_publication,
                                              m_scopeBatch,
                                              m_redistributionHelper,
                                              m_adminLog).scheduleScopeBatch();

            // Stop the performance logging timer
            timer.stop();

            // If we were successful, then copy the static documents
            if (successful)
            {
                // Create the performance logging timer
                timer = PerformanceLoggingTimer.startTimer("Scope batch static document copy phase [Publication ID: "
                                                           + m_publication.getID()
                                                           + ", scope batch ID: "
                                                           + m_scopeBatch.getID()
                                                           + "]");

                // Use the static document copy helper to copy the static documents
                successful =
                             new StaticDocumentCopyHelper(new InfoStoreAdaptor(infoStore, serverInfoStore),
                                                          m_publication,
                                                          m_scopeBatch).copyStaticDocuments();

                // Stop the performance logging timer
                timer.stop();
            }

            // If we were successful, then do the post processing phase
            if (successful)
            {
                // Each phase runs only if every earlier phase succeeded, so a failure in
                // scheduling skips static copy, post-processing and distribution.
                timer = PerformanceLoggingTimer.startTimer("Scope batch post-processing phase [Publication ID: "
                                                           + m_publication.getID()
                                                           + ", scope batch ID: "
                                                           + m_scopeBatch.getID()
                                                           + "]");

                // Use the post processing helper to handle post processing
                successful =
                             new PostProcessingHelper(m_session,
                                                      m_publication,
                                                      m_scopeBatch,
                                                      m_adminLog).postProcessScopeBatch();

                // Stop the performance logging timer
                timer.stop();
            }

            // If we were successful, then distribute the report
            if (successful)
            {
                timer = PerformanceLoggingTimer.startTimer("Scope batch distribution phase [Publication ID: "
                                                           + m_publication.getID()
                                                           + ", scope batch ID: "
                                                           + m_scopeBatch.getID()
                                                           + "]");

                // Receives the same commit helper used for the final commits, so its commits of
                // the scope batch go through the same helper as the status commits below.
                DistributionHelper distributionHelper =
                                                        new DistributionHelper(m_session,
                                                                               infoStore,
                                                                               internalInfoStore,
                                                                               serverInfoStore,
                                                                               m_publication,
                                                                               m_scopeBatch,
                                                                               m_commitHelper,
                                                                               m_redistributionHelper,
                                                                               m_adminLog);

                // Use the distribution helper to distribute the scope batch
                successful = distributionHelper.distributeScopeBatch();

                // Stop the performance logging timer
                timer.stop();
            }

            // Status 3 marks the batch complete so a rerun skips it at the check near the top;
            // status 2 leaves it eligible to be retried.
            if (successful)
            {
                // Signal to BIS that this ScopeBatch is complete. [At least as
                // far as all tasks of scheduling/storage/distribution are
                // concerned]
                m_scopeBatch.getPublicationServiceState().setStatus(3);
                // The status is set on the batch before the commit so the committed object carries
                // the completed state.
                m_commitHelper.attemptCommit(m_scopeBatch, infoStore);

                // Have BIS do its manipulation of the state for this scope-batch
                synchronized (m_scopeBatchStatus)
                {
                    // The shared map is read and written by many handler threads, so every put is
                    // made under a lock on the map itself.
                    m_scopeBatchStatus.put(m_scopeBatch.getID(), 3);
                }
            }
            else
            {
                // Synchronize the access on the scopeBatchStatus to avoid threading issues
                synchronized (m_scopeBatchStatus)
                {
                    m_scopeBatchStatus.put(m_scopeBatch.getID(), 2);
                }

                // Failed processing [at least as far as scheduling/storage/distribution]
                // This ScopeBatch can be re-tried later.
                m_scopeBatch.getPublicationServiceState().setStatus(2);
                // On failure the shared map is updated before the commit, the reverse of the
                // success path.
                m_commitHelper.attemptCommit(m_scopeBatch, infoStore);
            }
        }
        catch (Throwable e)
        {
            if (LOG.isErrorEnabled())
            {
                // Only the message goes on this line; the full stack trace is written as a
                // separate entry just below.
                LOG.error("Exception in ScopeBatch Handling: " + e.getMessage());

                // Print out the stack trace
                StringWriter stackTrace = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTrace));
                LOG.error(stackTrace.toString());
            }

            if (m_adminLog.isErrorEnabled())
            {
                m_adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.SCHEDULING_EXCEPTION,null),e);
            }

            // Synchronize the access on the scopeBatchStatus to avoid threading issues
            synchronized (m_scopeBatchStatus)
            {
                // Only the shared map is marked failed here; the batch's own state is not changed
                // or committed on this path.
                m_scopeBatchStatus.put(m_scopeBatch.getID(), 2);
            }
        }

        if (LOG.isInfoEnabled())
        {
            LOG.info("ScopeBatch handling in thread [" + Thread.currentThread().getId() + "] is complete.");
        }
        
        try
        {
            // Runs even after a failure, so the publication's processed total includes this
            // batch's recipients whether or not they were delivered.
            int numProcessedRecipientsForWholePublication = m_processedRecipientCount.addAndGet(numRecipientsToProcess);
            m_publication.setProcessedRecipientCount(numProcessedRecipientsForWholePublication);
            // After processing, the remaining count is read as the number of recipients that did
            // not succeed.
            int numFailedRecipients = m_scopeBatch.getPublicationServiceState().getNumRemainingRecipients();
            int numSucceededRecipients = numRecipientsToProcess;
            // A remaining count of -1 after the run means every recipient failed; e.g. 10 to
            // process gives 10 failed and 0 succeeded.
            if (numFailedRecipients == -1)
            {
                //meaning all recipients failed
                numFailedRecipients = numRecipientsToProcess;
            }
            // Otherwise succeeded = to process - remaining, e.g. 10 - 3 = 7; a remaining count of
            // 0 leaves all 10 as succeeded.
            if (numFailedRecipients > 0)
            {
                numSucceededRecipients = numRecipientsToProcess - numFailedRecipients;
            }
            int numSucceededRecipientsForWholePublication = m_succeededRecipientCount.addAndGet(numSucceededRecipients);
            m_publication.setSucceededRecipientCount(numSucceededRecipientsForWholePublication);
            
            // Save so the recipient count metrics are updated as the job progresses.
            m_publication.save();
        }
        catch (Exception e)
        {
            // A failure to update the counters or save the publication is only logged, so the
            // scope batch result stays as recorded above.
            if (LOG.isErrorEnabled())
            {
                LOG.error("Exception while updating processed recipient count", e);
            }
        }

        // Stop the performance logging timer
        scopeBatchTimer.stop();
    }

    /**
     * Counts the recipients in every scope of the batch; on a redistribution job only the
     * recipients marked for rerun are counted.
     */
    private int countAllRecipients() throws SDKException
    {
        int numRecipients = 0;
        // Loop over all the recipients in the scope batch
        IScopeBatchScopes scopes = m_scopeBatch.getScopes();
        for (int scopeIndex = 0; scopeIndex < scopes.size(); scopeIndex++)
        {
            // Get the scope batch scope object
            IScopeBatchScope scope = scopes.getScope(scopeIndex);
            // Null scopes are skipped and add nothing to the count.
            if (scope != null)
            {
                if (m_scopeBatch.getIsDynamicRecipientsScopeBatch())
                {
                    for (Iterator it = scope.getDynamicRecipientInfos().iterator(); it.hasNext();)
                    {
                        // Get the recipient info from the dynamic recipients list
                        IDynamicRecipientInfo recipientInfo = (IDynamicRecipientInfo)it.next();

                        // Null entries in the dynamic recipient list are skipped rather than
                        // counted.
                        if (recipientInfo == null)
                        {
                            continue;
                        }

                        // Get the identify name for the user.
                        String recipientID = recipientInfo.getIdentifyName();

                        // Dynamic recipients are matched by identify name, while principals below
                        // are matched by their ID as a string.
                        if (m_redistributionHelper.isRedistributionJob() && !m_redistributionHelper.isRerunForRecipient(recipientID))
                        {
                            continue;
                        }
                        
                        numRecipients++;
                    }
                }
                else
                {
                    for (Iterator it = scope.getPrincipals().iterator(); it.hasNext();)
                    {
                        // Get the next user from the list
                        Integer userID = (Integer)it.next();

                        // On redistribution, count only the principals that are rerun
                        if (m_redistributionHelper.isRedistributionJob() && !m_redistributionHelper.isRerunForPrincipal(String.valueOf(userID)))
                        {
                            continue;
                        }

                        numRecipients++;
                    }
                }
            }
        }
        return numRecipients;
    }

}
