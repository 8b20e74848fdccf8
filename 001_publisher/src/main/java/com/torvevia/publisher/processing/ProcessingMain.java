package com.torvevia.publisher.processing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.adaptableinfostore.InfoStoreAdaptor;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.globaldeliveryrule.GlobalDeliveryRule;
import com.torvevia.publisher.logging.DummyLogger;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.PublicationLogManager;
import com.torvevia.publisher.logging.PublicationLogger;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingPlugin;
import com.torvevia.publisher.postprocessing.PluginTargetDestination;
import com.torvevia.publisher.processing.threadpool.SharedThreadPoolExecutor;
import com.torvevia.publisher.processing.threadpool.TraceLogRunnableWrapper;
import com.torvevia.publisher.profileresolver.internal.ProfileResolver;
import com.torvevia.publisher.profileresolver.internal.RedistributionHelper;
import com.torvevia.publisher.security.SecurityHelper;
import com.torvevia.publisher.statusmonitor.StatusMonitor;
import com.torvevia.sdk.plugin.desktop.publication.IPluginBurstingModeOptions;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTarget;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTargets;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerInfo;
import com.torvevia.sdk.plugin.desktop.publication.IPublishablePluginOptions;
import com.torvevia.sdk.plugin.desktop.publication.internal.PublishablePluginOptions;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IDestination;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPluginArtifactFormat;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPluginArtifactFormats;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;
import com.crystaldecisions.sdk.occa.security.IUserInfo;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.occa.security.internal.SecurityFactory;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMappings;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point for the Processing Thread Pool.
 */
public class ProcessingMain
{
    /**
     *  Indicates which status a job is in
     */
    public static enum JobStatusEnum
    {
        /**
         * Names the states that GetStatus reports. UNKNOWN covers jobs never seen here and jobs
         * whose result has been dropped by cleanupMap.
         */
        UNKNOWN,
        RUNNING,
        SUCCESS,
        FAILURE
    }

    // the logger object used for all application-level messages
    private static ILogger LOG = LoggerManager.getLogger(ProcessingMain.class);
    
    // the completed job maps are only cleaned up once they hold more entries than this
    private static final int JOB_THRESHOLD = 10;
    
    // completed jobs older than this (milliseconds) are dropped when a completed job map is cleaned up
    private static final long TIME_THRESHOLD = (long)(2 * 1000 * StatusMonitor.WaitIntervalMax);

    // tracks all of the jobs that have been queued/are running
    private static Set s_currentJobs = null;
    
    // contains all publication instance IDs that have successfully completed running along with the add time (milliseconds)
    private static HashMap<Integer, Long> s_successJobs = null;

    // contains all publication instance IDs that have failed running along with the add time (milliseconds)
    private static HashMap<Integer, Long> s_failJobs = null;
    
    // the thread pool that handles all RunInstances
    private static ExecutorService s_instanceThreadPool = 
        Executors.newCachedThreadPool(new ThreadFactory() 
        {   
            // Starts at 0, and incrementAndGet is called before the first use, so threads are
            // named with suffixes -1, -2 and so on. The counter is atomic because the cached pool
            // can create threads from several callers at once.
            private AtomicInteger m_numThreads = new AtomicInteger(0);
    
            public Thread newThread(Runnable r) 
            {
                return new Thread(r, "PublishingService:RunInstancePool" + "-" + m_numThreads.incrementAndGet());
            }
        });

    
    // Static members for initializing the thread pool
    private static int ThreadsPerProcessor = 25;
    /**
     * Upper bound on the size worked out from the processor count. It does not limit a size given
     * through the system property or a threadPoolSize argument.
     */
    private static int MaxThreadPoolSize = 128;
    private static String ThreadPoolSizeProperty = "com.torvevia.publisher.threadpool.size";
    
    // the shared executor handed to the processing helpers, created lazily
    private static volatile SharedThreadPoolExecutor s_handlerThreadPool = null;
    /**
     * Guards the lazy creation of s_handlerThreadPool only. The job maps are guarded by
     * s_currentJobs instead.
     */
    private static Object s_lock = new Object();
    
    private int m_updateLogFileJobID =  SharedThreadPoolExecutor.NoJobID;
    
    // Any global or static properties should go above this line.
    static
    {
        // s_currentJobs is also the monitor that guards s_successJobs and s_failJobs. All reads
        // and writes of the three collections must be made while holding it, so that a job never
        // appears in two of them to a GetStatus caller.
        s_currentJobs = new HashSet();
        s_successJobs = new HashMap<Integer, Long>();
        s_failJobs = new HashMap<Integer, Long>();
    }
    /**
     * Return the shared thread pool executor.  This pool must not be shut down.
     * @param threadPoolSize size of the thread pool (initialized the first time this is called)
     * @return SharedThreadPoolExecutor to be used for running processing jobs
     */
    private static SharedThreadPoolExecutor getSharedThreadPoolExecutor(int threadPoolSize)
    {
        // The threadPoolSize argument matters only on the call that creates the pool. Later calls
        // get the existing executor, whatever size they pass.
        if (s_handlerThreadPool == null)
        {
            synchronized(s_lock)
            {
                // Checked again inside the lock, so two threads racing past the first check still
                // create only one executor.
                if (s_handlerThreadPool == null)
                {
                    // if no ThreadPoolSize was passed in, get the size from the machine properties
                    if (threadPoolSize <= 0)
                    {
                        // A size of 0 or less means "not given". getThreadPoolSize then derives it
                        // from the processor count or the system property.
                        threadPoolSize = getThreadPoolSize();
                    }
                
                    if (LOG.isInfoEnabled()) 
                    { 
                        LOG.info("ProcessingMain: creating shared thread pool executor with thread pool size = " + threadPoolSize);
                    }    
                    
                    s_handlerThreadPool = new SharedThreadPoolExecutor(threadPoolSize);
                }
            }
        }
            
        // The returned pool is shared by every publication run and must not be shut down by
        // callers. Each run's ProcessingHelper is shut down on its own instead.
        return s_handlerThreadPool;
    }

    /**
     * RunInstance - Begin scheduling a Report Publication job.
     * @param sSession ISecuritySession The Session to use for all CMS operations.
     * @param publicationInstanceID int ID of the publication instance to be scheduled.
     */
    public static void RunInstance(final ISecuritySession sSession,
                                   final ISecuritySession serverSecuritySession,
                                   final int publicationInstanceID)
    {
        // A threadPoolSize of 0 lets the shared pool size be taken from getThreadPoolSize, if this
        // call is the one that creates it.
        RunInstance(sSession, serverSecuritySession, publicationInstanceID, 0);
    }

    /**
     * RunInstance - Begin scheduling a Report Publication job.
     * @param sSession ISecuritySession The Session to use for all CMS operations.
     * @param publicationInstanceID int ID of the publication instance to be scheduled.
     * @param threadPoolSize number of threads in processing threadpool.
     *         NOTE: thread pool is initialized (with specified threadPoolSize) when first called.
     */
    public static void RunInstance(final ISecuritySession sSession,
                                   final ISecuritySession serverSecuritySession,
                                   final int publicationInstanceID,
                                   final int threadPoolSize)
    {
        // Clone the session we'll use
        String sessionID = null;
        // Falls back to the caller's own session when cloning fails. The job still runs, but
        // shares that session object with the caller.
        ISecuritySession clonedSession = sSession;
        sessionID = sSession.getSessionID();
        try
        {
            // Builds a separate session from the same session ID, so the background thread does
            // not depend on the caller's session object.
            clonedSession = SecurityFactory.getFactory().makeSecuritySession(sessionID);
        }
        catch (SDKException crexception)
        {
            LOG.error("Failed to retrieve session for publication with ID " + publicationInstanceID,
                        crexception);
        }
        // Final copy so the anonymous Runnable can capture whichever session was chosen above.
        final ISecuritySession sSessionFinal = clonedSession;

        // Create a new threadprocess to kick off the runscheduler operation.  We will wait for the
        // process to indicate it has gotten to a point where publication definition has been
        // validated and it's safe to make a change in status.
        final CountDownLatch getStatusReadySignal = new CountDownLatch(1);

        // The worker counts the latch down either after it has put the job on the running list or,
        // in its finally block, on any early exit. Either way this caller cannot stay blocked.
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    ProcessingMain.runInstanceThreadProc(sSessionFinal, serverSecuritySession, publicationInstanceID, getStatusReadySignal, threadPoolSize);
                }
                finally 
                {
                    //be sure to let the waiting thread continue, just in case
                    getStatusReadySignal.countDown();
                }
            }
        };
   
        //queue up the job and wait for status (getStatusReadySignal) to be set in the thread
        s_instanceThreadPool.execute(new TraceLogRunnableWrapper(runnable, "RunInstance"));
        try
        {
            // Blocks until the worker has marked the job RUNNING, or has given up (for example
            // when the same ID is already running). A GetStatus call made after RunInstance
            // returns therefore never reports a stale UNKNOWN, SUCCESS or FAILURE for a job that
            // was just started.
            getStatusReadySignal.await();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag instead of swallowing it. The job itself keeps running
            // on the pool thread.
            Thread.currentThread().interrupt();
        }
    }

    // This is the entry point for the thread that handles the job submission, job monitoring
    // and success or failure of this particular RunInstance(..)
    // @param sSession ISecuritySession The Session to use for all CMS operations.
    // @param publicationInstanceID int ID of the publication instance to be scheduled.
    // @param getStatusReadySignal CountDownLatch the status latch which should be
    //        released once the publication instance status has been changed.
    // @param threadPoolSize number of threads in processing threadpool.
    //         NOTE: thread pool is initialized (with specified threadPoolSize) when first called.

    public static void runInstanceThreadProc(final ISecuritySession sSession,
                                             final ISecuritySession serverSecuritySession,
                                             final int publicationInstanceID,
                                             final CountDownLatch getStatusReadySignal,
                                             final int threadPoolSize)
    {
      // the job is always taken off the running list, with its result recorded, when this method exits
      boolean successful = false;
      // set once this run has put the instance on the running list
      boolean running = false;
      // The outer try/finally makes sure the instance ID, once this run has put it on s_currentJobs,
      // leaves it and lands in exactly one of the completed maps, whichever return or exception
      // ends the run.
      try
      {
        try
        {
            LOG.info("Running publication instance with ID: " + publicationInstanceID);

            // reject the run if this instance is already being processed, otherwise mark it as running
            synchronized (s_currentJobs)
            {
                // Only one run per instance ID at a time. The exception is thrown before the latch
                // is counted down here; the worker's finally releases the waiting caller instead.
                if (s_currentJobs.contains(publicationInstanceID))
                {
                    if (LOG.isErrorEnabled()) 
                    {
                        LOG.error("Publication Instance with ID  " + publicationInstanceID +
                                    " is already being proccessed and cannot be restarted until the initial run has completed.");
                    }
                    // This throw is caught by the catch (Exception) below and only logged. The
                    // outer finally leaves the first run's entry and result alone.
                    throw new PublishingException.AlreadyRunning(String.valueOf(publicationInstanceID));
                }
                
                //remove the instance from the list of completed jobs, if it's there (as we are now going to be running the job)
                s_failJobs.remove(publicationInstanceID); 
                // A new run makes any earlier result for this ID obsolete. Both maps are cleared
                // so that GetStatus reports RUNNING and nothing else.
                s_successJobs.remove(publicationInstanceID);
                // From here on GetStatus returns RUNNING for this ID until the outer finally
                // removes it.
                s_currentJobs.add(publicationInstanceID);
                running = true;
                
                //unblock the status latch
                getStatusReadySignal.countDown();

                //only need to do cleanup if at threshold so check is here
                if (s_successJobs.size() > JOB_THRESHOLD)
                {
                    // Only entries older than TIME_THRESHOLD are dropped. With more than
                    // JOB_THRESHOLD recent entries the map can stay above the threshold. For
                    // example, if StatusMonitor.WaitIntervalMax were 30, entries younger than 2000
                    // × 30 = 60000 ms would survive.
                    cleanupMap(s_successJobs);
                }
                if (s_failJobs.size() > JOB_THRESHOLD)
                {
                    cleanupMap(s_failJobs);
                }
            }

            // Two stores are kept. infoStore acts as the submitting user. serverInfoStore reads
            // the instance itself, so the query is not limited by the user's rights; the view
            // right is checked by hand below.
            IInfoStore infoStore = null;
            IInfoStore serverInfoStore = null;
            IInfoObjects objs = null;
            try
            {
                // This will be the main InfoStore used for all "user" publishing
                // operations
                infoStore = SDKHelper.createInfoStore(sSession);

                // This will be the InfoStore used for all "server" publishing
                // operations
                serverInfoStore = SDKHelper.createInfoStore(serverSecuritySession);

                // Query only those properties that we use.
                String iTeamPropsQuery = 
                    "static, SI_EXCLUDED_PRINCIPALS, " + "SI_PUBLICATION_DOCUMENTS, "
                        + "SI_PUBLICATION_PROFILES, " + "SI_PRINCIPALS, "
                        + "SI_ARTIFACTS_SCOPEBATCH, " + "SI_ARTIFACTS_SCOPEBATCHDOC, "
                        + "SI_ARTIFACTS_SOURCEDOC, " + "SI_PRINCIPALS_RERUN, "
                        + "SI_PUBLICATIONS " + "FROM CI_INFOOBJECTS";

                // Queried through the server store, and only the listed properties are fetched.
                // Code that reads another property of the instance must add it to this list.
                objs = SDKHelper.queryNextBatchOfObjects(serverInfoStore, iTeamPropsQuery, "SI_ID=" + publicationInstanceID, null, SDKHelper.TOP_N.ONE);
                
                if (objs.size() > 0)
                {
                    // If the session's user can't view this object (right 3), then proceed as if there were no objects found
                    RightDescriptor viewRight = new RightDescriptor(3, null, false, "this", "Any");
                    // The view check uses the submitting session's user ID. On failure the
                    // collection is emptied, so a lack of rights is reported the same way as a
                    // missing instance (InvalidPublicationInstance).
                    if (((IInfoObject) objs.get(0)).getSecurityInfo2().checkRight(viewRight, sSession.getUserInfo().getUserID(), true) == false)
                    {
                        objs.clear();
                    }
                }
            }
            catch (SDKException exp)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("SDK Exception caught.", exp);
                }
                // If there are any SDK Exceptions, they should be wrapped into a PublishingException.
                throw new PublishingException.SDKException(exp);
            }
            if (objs.size() < 1)
            {
                if (LOG.isErrorEnabled()) 
                {
                    LOG.error("Could not find specified Publication object with ID "
                                + publicationInstanceID);
                }
                throw new PublishingException.InvalidPublicationInstance(String.valueOf(publicationInstanceID));
            }
        
            // objs holds at least one entry here. Only the first is used; the query is limited to
            // one object by SI_ID.
            IPublication publicationInstance = (IPublication) objs.get(0);
        
            // set a suspended flag to false, if it was left hanging around
            publicationInstance.getPublicationState().setReachedRecipientLimit(false);

            // There should always be a PublicationLogger created for a job
            UploadLogFilesTask uploadLogFileThread = null;
            PublicationLogger adminLog = null;
            
            // determine whether this is a failed instances rerun or a new job

            IRedistributionHelper redistributionHelper = new RedistributionHelper(new InfoStoreAdaptor(infoStore));

            // reset the log upload position when the instance is processed on a different server than before
            String currentAPS = publicationInstance.getPublicationServerName();
            String previousAPS = publicationInstance.getPreviousServerName();
            // When the instance moves to another server, the local log files of the previous
            // server are not available. The saved upload position is reset so uploading starts
            // from the beginning of the new log.
            if(!currentAPS.equals(previousAPS))
            {
                publicationInstance.setLastLogUploadPosition("");
                publicationInstance.setPreviousServerName(currentAPS);
                publicationInstance.save();
            }

            try
            {
                // initPublicationRights reports a missing submitter by setting the status to
                // failed and returning normally. Only an SDKException thrown while setting the
                // rights reaches the catch below.
                initPublicationRights(publicationInstance, sSession);
            } catch (SDKException e) 
            {
                if (LOG.isErrorEnabled()) 
                {
                    LOG.error("Unable to set View/ViewInstance rights on the publication instance '" 
                             + publicationInstance.getTitle() + "' (ID: " + publicationInstance.getID() + ")."+
                              "  Publishing cannot continue! Did you properly configure your publication?");
                }

                // write the failure message into the status info of the instance object
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                
                // using a dummy logger to get the properly formatted message from the resources
                DummyLogger dummyLogger = new DummyLogger(publicationInstanceID, sSession);
                
                // The message is built through a DummyLogger because the real admin log does not
                // exist yet at this point.
                String message = dummyLogger.getMessage(LogResourceCode.ProcessingCodes.DENY_PUBLICATION_VIEW_RIGHTS_FAILED, new Object[] { publicationInstance.getTitle(), publicationInstance.getID() });
                printWriter.println(message);
                
                printWriter.println(e);
                
                printWriter.close();
                writer.close();
                StringReader reader = new StringReader(writer.toString());
                // The failure text is written straight into SI_STATUSINFO. The cleanup finally
                // further down, which normally does this from the error log, is not part of this
                // try and is not run.
                populateStatusInfoFromReader(publicationInstance, reader);
                reader.close();

                // 2 = failed
                publicationInstance.getPublicationState().setScheduleStatus(2);
                publicationInstance.save();
                
                // Returning here skips the log upload and status-info cleanup further down. The
                // outer finally still records the ID as failed, since successful is false.
                return;
            }

            try
            {
                redistributionHelper.isReschedule(new InfoStoreAdaptor(infoStore), publicationInstance);
              
                // The logger gets its own copy of the instance, taken into a server-store
                // collection. The logger's saves then do not share state with the
                // publicationInstance object used for processing.
                IPublication publicationInstanceCopy = (IPublication)serverInfoStore.newInfoObjectCollection().copy(publicationInstance, 0);
                
                adminLog = (PublicationLogger) PublicationLogManager.getInstance().getLogger(publicationInstanceID, sSession, publicationInstanceCopy);
                try
                {
                    // Getting the log object here only reports a failure. Processing continues
                    // even if the admin log cannot be placed in the CMS.
                    adminLog.getLogObject();
                }
                catch (SDKException e)
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error("Could not upload administrative logs to CMS: ", e);
                    }                
                }
                
                // create and start log file uploading thread which will begin uploading logs right away
                uploadLogFileThread = new UploadLogFilesTask(adminLog);
                
                // The uploader runs on the RunInstance pool alongside the job. It is stopped in
                // the finally below before the final upload, so that two uploads do not overlap.
                s_instanceThreadPool.execute(new TraceLogRunnableWrapper(uploadLogFileThread, "UploadLogFiles"));
            }
            catch (Throwable t)
            {
                LOG.error("Publication instance #"
                          + publicationInstanceID
                          + ". Unable to create admin log, exitting unsuccessfully.", t);
                
                publicationInstance.getPublicationState().setScheduleStatus(2);
                publicationInstance.save();
                
                // As with the rights failure, this exit happens before the try whose finally
                // uploads logs. No log upload or status info from the error log happens for this
                // path.
                return;
            }
        
            try
            {
                // reject bursting modes that do not allow the dynamic recipients used by the publication
                checkBurstingModeDynamicRecipientCombination(publicationInstance,
                                                             serverSecuritySession, 
                                                             adminLog);

                // The processed count is reset and saved before any check can fail. A rejected run
                // therefore shows 0 processed. A failure retry overwrites it below.
                publicationInstance.setProcessedRecipientCount(0);
                //Write this value back to the database
                publicationInstance.save();

                try
                {
                    // Verify that the publication is not corrupt
                    publicationInstance.checkPublicationIntegrity();
                   
                    // Verify that all Document - Profile mappings are pointing to a profile that currently exists
                    if(!checkProfileTargetIntegrity(publicationInstance, adminLog))
                    {
                        publicationInstance.getPublicationState().setScheduleStatus(2);
                        publicationInstance.save();
                        return;
                    }
                }
                catch (SDKException e)
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error("Exception was caught while scheduling a publication: Integrity check failed! ", e);
                    }

                    if (adminLog.isErrorEnabled())
                    {
                        adminLog.error(new LogContext(LogResourceCode.CommonCodes.SDK_ERROR, null), e);
                    }

                    publicationInstance.getPublicationState().setScheduleStatus(2);
                    publicationInstance.save();

                    return;
                }

                // Verify the enumerated busting mode is supported
                Collection schedulableDocuments = publicationInstance.getSchedulableDocuments();
                // only the kind of the first schedulable document is verified
                if (!schedulableDocuments.isEmpty()) 
                {
                    // Only the kind of the first schedulable document is passed to the
                    // bursting-mode check. Documents of other kinds are not checked here.
                    IInfoObject firstDoc = (IInfoObject)schedulableDocuments.iterator().next();
                    String kind = firstDoc.getKind(); 
                    boolean isBurstingModeSupported = verifyBustingModeSettings(publicationInstance,
                                                                                serverSecuritySession,
                                                                                kind,
                                                                                adminLog);
                    if (!isBurstingModeSupported)
                    {
                        // verifyBustingModeSettings has already logged the error and saved status
                        // 2 (failed), so nothing more is written here.
                        return;
                    }
                }

                // Must run before isFailureRetryJob and isRedistributionJob are asked below, since
                // those calls follow it.
                redistributionHelper.createRedistributionInfo(publicationInstance);

                // if it is a failure retry job, set the expected recipient count based on the success rserver in 
                // previous processing job.
                if (redistributionHelper.isFailureRetryJob())
                {
                    // A failure retry starts its processed count at the recipients that already
                    // succeeded. A new run clears the succeeded count instead.
                    int succeededRecipients = publicationInstance.getSucceededRecipientCount();
                    publicationInstance.setProcessedRecipientCount(succeededRecipients);
                }
                else
                    publicationInstance.setSucceededRecipientCount(0);
             
                publicationInstance.save();

                if (LOG.isInfoEnabled())
                {
                    LOG.info("check if global delivery rule job is already succeed.");
                }
                
                // Redistribution jobs skip the global delivery rule altogether.
                if (!redistributionHelper.isRedistributionJob())
                {
                    try
                    {
                        // determine whether or not the global delivery rule has been met
                        if(!checkGlobalDeliveryRule(infoStore, publicationInstance, adminLog))
                        {
                            // 1 = succeeded
                            publicationInstance.getPublicationState().setScheduleStatus(1);
                            publicationInstance.save();
                            successful = true;
                            return;
                        }
                    }
                    catch (PublishingException exp)
                    {
                        // an error while evaluating the global delivery rule fails the job here
                        publicationInstance.getPublicationState().setGlobalDeliveryRuleResult(2);
                        publicationInstance.getPublicationState().setScheduleStatus(2);
                        publicationInstance.save();

                        return;
                    }
                }

                IPublicationEventHandler eventHandler = (IPublicationEventHandler)publicationInstance.getPublicationEventHandlers().getPublicationEventHandler(CePropertyID.SI_ON_POST_PROCESS_PERSONALIZED_DOCS);

                // register the artifact formats of the post-processing plugins with their target destinations
                ProcessingHelper processingHelper = null;
                boolean profileResolutionSuccessful = false;
                if (eventHandler != null)
                {
                    // Initialize the map with all of the destinations (and their artifact formats) 
                    // currently in the publication instance's scheduling info
                    Map<String, IDestinationPluginArtifactFormats> pluginArtifactFormatsByDestinationName = new HashMap<String, IDestinationPluginArtifactFormats>();
                    // The values are the live format collections of the destinations. Adding to
                    // them below changes the instance's scheduling info directly.
                    for (Object obj : publicationInstance.getSchedulingInfo().getDestinations())
                    {
                        IDestination destination = (IDestination)obj;
                        pluginArtifactFormatsByDestinationName.put(destination.getName(), destination.getDestinationPluginArtifactFormats());
                    }
                    // Add the default destination (these will be added to the destination if it doesn't already have them)
                    pluginArtifactFormatsByDestinationName.put(null /*default destination*/, publicationInstance.getDefaultDestinationPluginArtifactFormats());

                    int numEventHandlers = eventHandler.size();
                    for (int i=0; i<numEventHandlers; i++)
                    {
                        IPublicationEventHandlerInfo eventHandlerInfo = (IPublicationEventHandlerInfo) eventHandler.get(i);
                        String pluginClass = eventHandlerInfo.getPluginClassName();
                        
                        IPublicationPostProcessingPlugin plugin;
                        try
                        {
                            Class clazz = Class.forName(pluginClass);
                            // newInstance requires a public no-argument constructor. Any load or
                            // construction error, including an Error, fails the whole publication.
                            plugin = (IPublicationPostProcessingPlugin)clazz.newInstance();
                        }
                        catch (Throwable t)
                        {
                            if (LOG.isErrorEnabled())
                            {
                                LOG.error("Unable to load Processing Plugin class: " + pluginClass, t);
                            }
                            
                            //mark that this publication has failed
                            if (adminLog.isErrorEnabled())
                            {
                                adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.CANNOT_INSTANTIATE_PLUGIN, new Object[] {pluginClass}), t);
                            }

                            publicationInstance.getPublicationState().setScheduleStatus(2);
                            publicationInstance.save();
                            
                            return;
                        }
                        
                        Collection pluginDefaultDestinations;
                        try
                        {
                            pluginDefaultDestinations = plugin.getTargetDestinations();
                        }
                        catch (Exception e)
                        {
                            if (LOG.isErrorEnabled())
                            {
                                LOG.error("Publication Post-Processing Plugin failed during getTargetDestinations call!", e);
                            }

                            //mark that this publication has failed
                            if (adminLog.isErrorEnabled())
                            {
                                adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.PLUGIN_GETTARGETDESTINATIONS_METHOD_THREW_EXCEPTION, new Object[]{plugin.getClass().getName()}), e);
                            }
                    
                            publicationInstance.getPublicationState().setScheduleStatus(2);
                            publicationInstance.save();
                            
                            return;
                        }
                        
                        // A null result means the plugin names no target destinations. Nothing is
                        // added for it, but it is still not an error.
                        if (pluginDefaultDestinations != null)
                        {
                            // go through the list of destinations and see if this artifact format is already associated
                            // with the destination in the publication instance.  If not, then add it.
                            for (Object obj : pluginDefaultDestinations)
                            {
                                // Any element of another type fails the whole publication, even if
                                // earlier elements were already added to the formats.
                                if ((obj instanceof PluginTargetDestination) == false)
                                {
                                    if (LOG.isErrorEnabled()) 
                                    {
                                        LOG.error("Publication Post-Processing Plugin returned a non-PublicationPostProcessingPluginDefaultDestination from getDefaultDestinations.");
                                    }

                                    //mark that this publication has failed
                                    if (adminLog.isErrorEnabled())
                                    {
                                        adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.PLUGIN_GETTARGETDESTINATIONS_RETURNED_WRONG_CLASS, new Object[]{plugin.getClass().getName()}));
                                    }

                                    publicationInstance.getPublicationState().setScheduleStatus(2);
                                    publicationInstance.save();
                                    
                                    return;
                                }
                                
                                PluginTargetDestination pluginDefaultDestination = (PluginTargetDestination)obj;
                                
                                String destinationName = pluginDefaultDestination.getDestinationName();
                                IDestinationPluginArtifactFormats pluginArtifactFormats = pluginArtifactFormatsByDestinationName.get(destinationName);
                                if (pluginArtifactFormats != null)
                                {
                                    // see if the destination has a DestinationPluginArtifactFormat that matches the current plugin class
                                    boolean found = false;
                                    for (Iterator formatIterator = pluginArtifactFormats.iterator(); formatIterator.hasNext(); /* increment done inside */)
                                    {
                                        IDestinationPluginArtifactFormat pluginArtifactFormat = (IDestinationPluginArtifactFormat)formatIterator.next();
                                        
                                        // A format entry is matched to a plugin by the plugin's
                                        // class name, so each plugin class is added at most once
                                        // per destination.
                                        if (pluginClass.equals(pluginArtifactFormat.getFormat()))
                                        {
                                            found = true;
                                            break;
                                        }
                                    }
                                    
                                    // if we didn't find a matching DestinationPluginArtifactFormat, then we need to add it
                                    if (found == false)
                                    {
                                        // The new format takes its distribution mode from the
                                        // plugin's target, only when it is first added. An
                                        // existing entry keeps its mode.
                                        IDestinationPluginArtifactFormat pluginArtifactFormat = pluginArtifactFormats.add();
                                        pluginArtifactFormat.setFormat(pluginClass);
                                        pluginArtifactFormat.setDistributionMode(pluginDefaultDestination.getDistributionMode());
                                    }
                                }
                                // if the destination's entry is null, then it isn't being used in this publication instance's
                                // scheduling info, so we simply ignore it
                            }
                        }                     
                    }
                }

                int status;
                try
                {
                    // The helper receives both the per-run RunInstance pool and the shared pool.
                    // Only the shared pool is sized by threadPoolSize.
                    processingHelper = new ProcessingHelper(s_instanceThreadPool,
                                                            getSharedThreadPoolExecutor(threadPoolSize), 
                                                            sSession,
                                                            serverSecuritySession,
                                                            publicationInstance,
                                                            adminLog);
                    if (LOG.isInfoEnabled())
                    {
                        LOG.info("Running Profile Resolution.");
                    }
                    // Queues the ScopeBatch jobs. The result is false when profile resolution
                    // failed, and the helper's status is then ignored.
                    profileResolutionSuccessful = ProfileResolver.doProfileResolver(publicationInstance,
                                                                                    sSession,
                                                                                    serverSecuritySession,
                                                                                    processingHelper,
                                                                                    redistributionHelper,
                                                                                    adminLog);

                    if (LOG.isInfoEnabled()) 
                    {
                        LOG.info("All ScopeBatch jobs queued.  Waiting for ScopeBatch jobs to complete.");
                    }
                }
                finally
                {
                    // will always be called (even if there is an exception)
                    if (processingHelper != null)
                    {
                        // Runs even when profile resolution throws, so this run's work on the
                        // pools is released before the exception reaches the catch below.
                        processingHelper.shutdown();
                    }
                }


                // the new schedule status of the publication instance (2 = failed when profile resolution failed)
                status = profileResolutionSuccessful ? processingHelper.getPublicationStatus() 
                                                     : 2;
                
                // Status 1 is the only value that counts as success. Any other value from the
                // helper leaves successful false and records a failure.
                publicationInstance.getPublicationState().setScheduleStatus(status);
                if (status == 1)
                {
                    // Only a fully succeeded run is flagged as ready for redistribution.
                    publicationInstance.getPublicationState().setIsReadyForRedistribution(true);
                }
                publicationInstance.save();

                if (adminLog.isInfoEnabled())
                {
                    adminLog.info(new LogContext(LogResourceCode.ProcessingCodes.SCHEDULING_COMPLETE, null));
                }

                if (LOG.isInfoEnabled())
                {
                    LOG.info("Completed publication instance with ID: " + publicationInstanceID);
                }
                if (status == 1)
                {
                    successful = true;
                } 
                return;
            } // Exception catching for everything BELOW the adminLog initialization.
            catch (Throwable exp)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("Exception was caught while scheduling. ", exp);
                }

                // adminLog is always set on this path, because every earlier failure to create it
                // returns before this try.
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.SCHEDULING_EXCEPTION, null), exp);
                }

                publicationInstance.getPublicationState().setScheduleStatus(2);
                publicationInstance.save();
                return;
            }
            finally
            {
                //clear the cached info from Auditing for this instance ID
                AuditDetailHelper.clearCachedInfo(publicationInstanceID);
                
                // Do not leave the publication 'PROCESSING'...

                //Now we should get the Error file from the Admin Log
                File errorLog = adminLog.getErrorLog();

                 // On failure the error log of the admin logger becomes the instance's
                 // SI_STATUSINFO, read as UTF-8. Statuses other than 1 reach this branch too.
                 if(!successful) // Set message to failure.
                 {
                     //The status of the instance MUST be updated.
                     // A failure to read the error log must not stop the upload and cleanup below.
                     try (FileInputStream fr = new FileInputStream(errorLog))
                     {
                         InputStreamReader isr = new InputStreamReader(fr, "UTF-8");
                         populateStatusInfoFromReader(publicationInstance, isr);
                         isr.close();
                     }
                     catch (IOException e)
                     {
                         if (LOG.isErrorEnabled())
                         {
                             LOG.error("Could not read the error log of publication instance " + publicationInstanceID, e);
                         }
                     }
                     errorLog = null;
                 }
                 else
                 {
                     // if we got here then the job succeeded so clear the statusinfo property
                     try
                     {
                         // A successful run removes the status info left by any earlier failed
                         // run.
                         publicationInstance.properties().remove(PropertyIDs.SI_STATUSINFO);
                     }
                     catch (Exception e)
                     {
                         //if the property didn't exist, do nothing
                     }
                 }
                     
                // Stop uploading to avoid conflict with next upload Task which will start automatically.
                uploadLogFileThread.stopUploading();

                // If the last upload to the Log Service fails we should not clean up the logs.
                boolean deleteLogFiles = true;
                try
                {
                    // Uploads whatever the background task has not yet sent. If this throws
                    // UploadLogException, the temp files are kept.
                    adminLog.uploadLogContents();
                }
                catch (PublishingException.UploadLogException e)
                {
                    // Keeping the files and the saved upload position lets a later run resume the
                    // upload from where it stopped.
                    deleteLogFiles = false;
                }

                // Cleanup the logger referenced in the hashmap
                PublicationLogManager.getInstance().cleanupLogger(publicationInstanceID);
                
                if (deleteLogFiles == true)
                {
                    // The upload position and server name are cleared only together with deleting
                    // the files. A later run then starts a fresh log, whichever server it runs on.
                    adminLog.deleteTempLogFiles();
                
                    publicationInstance.setLastLogUploadPosition("");
                    publicationInstance.setPreviousServerName("");
                }
    
                // Saves the status info and log fields set above. This is the last save of the
                // instance in this run.
                publicationInstance.save();
            }
        }
        catch (Exception e)
        {
            // Catches anything from the cleanup above, and also the AlreadyRunning,
            // InvalidPublicationInstance and SDK exceptions thrown earlier. All of them are only
            // logged, and the finally below records a failure (not for AlreadyRunning).
            if (LOG.isErrorEnabled())
            {
                LOG.error("An Exception was caught while cleaning log file up.", e);
            }            
        }
      }
      // always clean up the currentJobs list no matter success or failure case
      finally         
      {
          // Add the instance to the successful or failed job list, which ever is appropriate
          synchronized (s_currentJobs)
          {
              // remove this instance from the "currently running" list, if this run put it there
              if (running)
              {
                  s_currentJobs.remove(publicationInstanceID);
              }
              
              // successful is true only for a status of 1 or an unmet global delivery rule. Every
              // other exit, including exceptions, counts as a failure.
              if (successful)
              {
                  // mark success with current System time
                  s_successJobs.put(publicationInstanceID, System.currentTimeMillis());
              }
              else if (running)
              {
                  // mark failure with current System time
                  s_failJobs.put(publicationInstanceID, System.currentTimeMillis());
              }
          }
      }
    }
    

    /**
     * Write the contents of the Error Log to the status info of the
     * publication instance (stored in the database).
     *
     * @param publicationInstance IPublication whose status info is written to in the
     *          database.
     * @param reader Reader that supplies the Error information that will be written to the
     *          database, line by line.
     */
    private static void populateStatusInfoFromReader(IPublication publicationInstance, Reader reader)
        throws IOException
    {
        // Reads the whole reader line by line and closes it at the end. Callers still close their
        // own streams afterwards.
        BufferedReader br = new BufferedReader(reader);

        // Get the statusinfo property
        IProperty statusProp =
            publicationInstance.properties().getProperty(PropertyIDs.SI_STATUSINFO);
        if (statusProp == null)
        {
            // Creates the SI_STATUSINFO bag when the instance has none, so this method works on an
            // instance that never failed before.
            statusProp = (IProperty)((PropertyBag)publicationInstance.properties()).addPropertyBag(PropertyIDs.SI_STATUSINFO, null);
        }
        IProperties errorBag = (IProperties)statusProp.getValue();

        // now fill in the resource ID
        errorBag.setProperty(PropertyIDs.SI_RESOURCE_ID, new Integer(33500));

        // Create the "substrings" array property
        IProperty substStrings = errorBag.getProperty(PropertyIDs.SI_SUBST_STRINGS);
        if (substStrings == null)
        {
            // The substring array is created on first use. Later calls add to the existing array
            // rather than replacing it.
            substStrings = (IProperty)((PropertyBag)errorBag).addArray(PropertyIDs.SI_SUBST_STRINGS);
        }
        PropertyArrayHelper messages = new PropertyArrayHelper((PropertyBag)substStrings.getValue(), PropertyIDs.SI_TOTAL);

        // now add the lines into the array
        for (String line = br.readLine(); line != null; line = br.readLine())
        {
            // Each line is handed to the array helper with insertion point 0, once per line of the
            // reader. An empty reader adds nothing but still sets the resource ID.
            messages.add(line, 0 /*insertion point*/);
        }
        br.close();
    }
    
    /**
    * initPublicationRights sets the rights on the publication instance for the submitter of the publication
    *
    * @param publicationInstance IPublication
    * @param sSession ISecuritySession
    */
    private static void initPublicationRights(IPublication publicationInstance, ISecuritySession sSession)
        throws SDKException
    {
        Integer submitterID = null;
        try
        {
            // The running session's user is preferred. The submitter ID in the scheduling info is
            // used only when that user, or its ID, is null.
            IUserInfo userInfo = sSession.getUserInfo();
            if (userInfo != null)
            {
                submitterID = userInfo.getUserID();
            }
            if (submitterID == null)
            {
                submitterID = (Integer)publicationInstance.getSchedulingInfo().properties().getProperty(PropertyIDs.SI_SUBMITTERID).getValue();
            }
        } 
        catch (Throwable t)
        {
            // Any error while looking up the ID, including a missing SI_SUBMITTERID property, is
            // handled the same way as no ID at all.
            submitterID = null;
        }

        if (submitterID == null)
        {
            if (LOG.isErrorEnabled()) 
            {
                LOG.error("Unable to determine publication submitter ID in publication '" 
                         + publicationInstance.getTitle() + "' (ID: " + publicationInstance.getID() + ")."
                         + "  Processing cannot continue! Did you properly configure your publication?");
            }
            // 2 = failed
            publicationInstance.getPublicationState().setScheduleStatus(2);
            // Saves the failed status and returns without throwing. The caller does not check for
            // this, so processing continues after this call.
            publicationInstance.save();
            return;
        }
        
        SecurityHelper.setRightsOnPubInstance(publicationInstance, submitterID);
    }

    /**
     * GetStatus: Retrieve the status for the job requested.
     *          The following status will be returned:
     *          SUCCESS - the job has been successfully completed and is no longer
     *                     running in the system.
     *          RUNNING - the job is still actively running in the system.
     *          FAILURE - the job has completed unsuccessfully.
     *          UNKNOWN - the requested job has either never run or its result
     *                  is no longer tracked.
     * @param publicationInstanceID int ID of the publication instance be tracked.
     */
    public static JobStatusEnum GetStatus(int publicationInstanceID) throws Exception
    {
        // Running is checked first. An ID being rerun is never reported with the result of its
        // previous run.
        synchronized (s_currentJobs)
        {
            if (s_currentJobs.contains(publicationInstanceID))
            {
                return JobStatusEnum.RUNNING;
            }
            if (s_successJobs.containsKey(publicationInstanceID))
            {
                return JobStatusEnum.SUCCESS;
            }
            if (s_failJobs.containsKey(publicationInstanceID))
            {
                return JobStatusEnum.FAILURE;
            }
            return JobStatusEnum.UNKNOWN;
        }
    }

    /**
     * PrepareRerun: Cleanup the internal state info (maintained in memory) in the Processing
     *               web service on start of a rerun.  The following will be done:
     * - The successJobs or failJobs lists will be cleaned if the job was in either of these queues
     * @param publicationInstanceID ID of an instance to be re-run
     */
    public static void PrepareRerun(int publicationInstanceID) throws Exception
    {
        // Uses the s_currentJobs monitor because that lock guards both completed-job maps. A
        // running job is not affected.
        synchronized (s_currentJobs)
        {
            if (s_successJobs.containsKey(publicationInstanceID))
            {
                s_successJobs.remove(publicationInstanceID);
            }
            if (s_failJobs.containsKey(publicationInstanceID))
            {
                s_failJobs.remove(publicationInstanceID);
            }
        }
    }

    /**
     * Returns the upper limit on concurrent threaded operations for this machine 
     *
     * @return number of threads to be used
     */
    private static int getThreadPoolSize()
    {
        // For example, 4 processors give 4 × 25 = 100 threads, and 8 processors give 200, which is
        // capped to 128.
        int numWorkers = Math.min(Runtime.getRuntime().availableProcessors() * ThreadsPerProcessor, MaxThreadPoolSize);
        
        String numThreadsPropertyValue = System.getProperty(ThreadPoolSizeProperty);
        if (numThreadsPropertyValue != null)
        {
            try
            {
                int newNumWorkers = Integer.parseInt(numThreadsPropertyValue);
                // Only a positive value replaces the computed size. It is not capped by
                // MaxThreadPoolSize, and zero or negative values are ignored without a warning.
                if (newNumWorkers > 0)
                {
                    numWorkers = newNumWorkers;
                }
            }
            catch (NumberFormatException e)
            {
                if (LOG.isWarnEnabled()) 
                { 
                    LOG.warn("NumberFormatException thrown when parsing Thread Pool Size.  Default size will be used: " + numWorkers);
                }
            }
        }
        
        return numWorkers;
    }
    
    /**
     * Removes the entries that were added longer than TIME_THRESHOLD ago from the passed Map
     * 
     * @param map HashMap of job IDs to the time they were added
     */
    private static void cleanupMap(HashMap<Integer, Long> map)
    {
        // Called only while holding the s_currentJobs monitor, like every other access to these
        // maps.
        long curTime = System.currentTimeMillis();
        Iterator<Integer> iter = map.keySet().iterator();
        Integer nextKey = null;

        // Keys to drop are gathered first and removed afterwards. Removing from the map while
        // iterating its keySet through iter would throw ConcurrentModificationException.
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        while (iter.hasNext())
        {
            nextKey = iter.next();
            
            // if the entry for the next ID was added long enough ago, then
            // we queue it up for removal  
            if ( (curTime - map.get(nextKey).longValue()) > TIME_THRESHOLD)
            {
                toRemove.add(nextKey);
            }
        }
        
        // cycle through the list of IDs to remove and remove each corresponding entry from the map
        int numItems = toRemove.size();
        for (int i = 0; i < numItems; i++)
        {
            map.remove(toRemove.get(i));
        }
    }

    /*
     * This checks whether all documents associated with this publication have viable profile mappings
     * @param publicationInstance IPublication that is being published
     * @param adminLog PublicationLogger
     */
    private static boolean checkProfileTargetIntegrity(IPublication publicationInstance, ILogger adminLog)
        throws PublishingException, SDKException
    {
        boolean allProfilesExist = true;

        // walk through all documents in the publication
        Iterator documentIDs = publicationInstance.getDocuments().iterator(); 
        IPublicationDocumentProfileTargets profileTargets = publicationInstance.getPublicationDocumentProfileTargets();

        while (documentIDs.hasNext())
        {
            Integer documentID = (Integer)documentIDs.next();
            IPublicationDocumentProfileTarget documentProfileTarget = profileTargets.getDocumentProfileTarget(documentID);
            // A document without a profile target has no mappings to check and passes.
            if (documentProfileTarget == null) continue;

            IPublicationDocumentVariableMappings mappings = documentProfileTarget.getVariableMappings();
            // if there are one or more mappings make sure that each profile exists
            for (int i = 0; i < mappings.size(); i++)
            {
                IPublicationDocumentVariableMapping mapping = (IPublicationDocumentVariableMapping)mappings.get(i);

                if(mapping == null) continue;
                // The check does not stop at the first missing profile. Each missing profile is
                // logged, and the overall result becomes false.
                if (!publicationInstance.getProfiles().contains(mapping.getProfileID()))
                {
                    if (LOG.isErrorEnabled())
                    {
                        LOG.error("Publication contains a reference to a profile with ID [" + mapping.getProfileID() + "] that does not exist.");
                    }

                    if (adminLog.isErrorEnabled())
                    {
                        adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.MISSING_PROFILE, new Object[]{mapping.getProfileID()}));
                    }

                    allProfilesExist = false;
                }                
            }
        }

        return allProfilesExist;
    }

    /**
     * Checks the global delivery rule of the publication and records its result in the publication state.
     * @param infoStore
     * @param publicationInstance
     * @param adminLog
     * @return true if processing can continue
     * @throws PublishingException
     */
    private static boolean checkGlobalDeliveryRule(IInfoStore infoStore, IPublication publicationInstance, ILogger adminLog)
        throws PublishingException
    {
        // Contract: true means processing continues, and false means the rule was not met and the
        // job ends. SDK errors are rethrown as PublishingException.
        try
        {
            //
            // Get the state of the global delivery rule.  If it is already succeeded (1), we don't need to
            // run it again.  Otherwise it is run again to determine whether or not
            // the rule passed.
            //
            int globalDeliveryRuleState = publicationInstance.getPublicationState().getGlobalDeliveryRuleResult();
          
            //
            // If it is already succeeded, return true (processing can continue)
            //
            if (globalDeliveryRuleState == 1)
            {
                // A rule that already passed, for example on an earlier run of this instance, is
                // not evaluated again.
                return true;
            }
            
            if (LOG.isInfoEnabled())
            {
                LOG.info("Running global delivery rule job.");
            }
            
            // GlobalDeliveryRule.checkGlobalDeliveryRule returns false when the rule is met. That
            // is why the false branch records success (1) and lets processing continue.
            boolean globalDeliveryRule = GlobalDeliveryRule.checkGlobalDeliveryRule(infoStore, publicationInstance, adminLog);
            if (!globalDeliveryRule)
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("Meet global delivery rule, publication job start processing.");
                }
                
                if (adminLog.isInfoEnabled())
                {
                    adminLog.info(new LogContext(LogResourceCode.GlobalDeliveryCodes.GLOBALDELIVERYRULE_MET, new Object[0]));
                }
                
                // mark succeed in publication state
                publicationInstance.getPublicationState().setGlobalDeliveryRuleResult(1);
                publicationInstance.save();
                
                return true; // processing can continue
            }
            else
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("Doesn't meet global delivery rule,  Publication job finished.");
                }
                
                if (adminLog.isInfoEnabled())
                {
                    adminLog.info(new LogContext(LogResourceCode.GlobalDeliveryCodes.GLOBALDELIVERYRULE_NOT_MET, new Object[0]));
                }

                // mark the rule as not met in publication state
                publicationInstance.getPublicationState().setGlobalDeliveryRuleResult(3);
                publicationInstance.save();
            }
            
            return false; // processing must stop at this point
        }
        catch (SDKException exp)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("A SDKException was caught while processing global delivery rule document.", exp);
            }
            if (adminLog.isErrorEnabled())
            {
                adminLog.error(new LogContext(LogResourceCode.CommonCodes.SDK_ERROR, new Object[0]), exp);
            }

            throw new PublishingException.SDKException(exp);
        }
        catch (PublishingException exp)
        {
            // adminLog is checked for null only on this path. The SDKException path above uses it
            // without the check.
            if (adminLog != null)
            {
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.GLOBAL_DELIVERY_EXCEPTION, null), exp);
                }
            }

            if (LOG.isErrorEnabled())
            {
                LOG.error("An exception was caught while processing global delivery document. " + exp.getDetailMessage());
            }

            throw exp;
        }
    }
    
    /**
     * checkBurstingModeDynamicRecipientCombination - checks bursting modes with dynamic recipient combination 
     **/

    private static void checkBurstingModeDynamicRecipientCombination(IPublication publicationInstance,
                                                                     ISecuritySession serverSecuritySession,
                                                                     PublicationLogger adminLog)
    throws SDKException, PublishingException
    {
        // Each distinct document kind is asked only once. The loop stops at the first kind whose
        // bursting mode forbids dynamic recipients, and srcDocKind keeps that kind for the
        // message.
        boolean isDynamicRecipientAllowed  = true;
        ArrayList srcDocKinds = new ArrayList();
        boolean hasDynamicRecipients = false;
        String srcDocKind = "";

        long bustingMode = publicationInstance.getBurstingMode();

        //
        // check if dynamic recipients are allowed for schedulable documents
        //
        Iterator<IInfoObject> scheduleableDocIter = publicationInstance.getSchedulableDocuments().iterator();
        
        while (scheduleableDocIter.hasNext())
        {
            srcDocKind = scheduleableDocIter.next().getKind();
            
            if (srcDocKinds.contains(srcDocKind))
            {
                continue;
            }
            
            IPublishablePluginOptions pluginOptions = PublishablePluginOptions.getPublishablePluginOptions(serverSecuritySession, srcDocKind);
            
            // Options are looked up for the publication's current bursting mode, which is the same
            // value as bustingMode above.
            IPluginBurstingModeOptions bustingOptions = pluginOptions.getBurstingModeOptions(publicationInstance.getBurstingMode());
            
            if (!bustingOptions.isDynamicRecipientAllowed())
            {
                isDynamicRecipientAllowed = false;
                break;
            }
            
            srcDocKinds.add(srcDocKind);
        }

        //
        // check if event handler is defined for dynamic recipient
        //
        if (!isDynamicRecipientAllowed)
        {
            IPublicationEventHandler pubEventHandler = (IPublicationEventHandler)publicationInstance.getPublicationEventHandlers().getPublicationEventHandler(CePropertyID.SI_ON_READ_RECIPIENTS);

            // Dynamic recipients exist only when a read-recipients event handler with at least one
            // entry is registered.
            if (pubEventHandler != null && pubEventHandler.size() > 0)
            {
                hasDynamicRecipients = true;
            }

            //
            // dynamic recipients together with documents that do not allow them
            // are rejected
            //
            if (hasDynamicRecipients)
            {
                if (adminLog.isErrorEnabled())
                {
                    String bustingModeName = getBustingModeName(bustingMode, serverSecuritySession, publicationInstance);

                    adminLog.error("Publication contains " + srcDocKind + 
                                "document(s) with 'Dynamic Recipients' and is scheduled with ' " +
                                bustingModeName + "' which is not allowed");
                }
                
                // Thrown only when a forbidding document kind and dynamic recipients occur
                // together. Either one alone is accepted.
                throw new PublishingException.InvalidEventHandler();
            }
        }
    }
    
    /**
     * verifyBustingModeSettings - checks if the specific plugin supports the specified busting mode
     */
    private static boolean verifyBustingModeSettings(IPublication publicationInstance,
                                                     ISecuritySession serverSecuritySession,
                                                     String srcDocKind,
                                                     PublicationLogger adminLog)
    throws SDKException, PublishingException
    {
        // srcDocKind is the kind of the first schedulable document, as chosen by the caller.
        IPublishablePluginOptions pluginOptions = PublishablePluginOptions.getPublishablePluginOptions(serverSecuritySession, srcDocKind);
        
        long bustingMode = publicationInstance.getBurstingMode();
        String bustingModeName = "";
        
        // The mode name needs a resource lookup, so it is built only when error logging is on.
        // Otherwise the warning below shows an empty name.
        if (LOG.isErrorEnabled())
        {
            bustingModeName = getBustingModeName(bustingMode, serverSecuritySession, publicationInstance);
        }

        // Ask the plugin if this busting mode is supported
        IPluginBurstingModeOptions bustingOptions = pluginOptions.getBurstingModeOptions(publicationInstance.getBurstingMode());
        boolean isBustingModeSupported = bustingOptions.isSupported();
        if (!isBustingModeSupported)
        {
            if (LOG.isErrorEnabled()) 
            {
                LOG.error(srcDocKind + " does not support the bursting mode \"" + bustingModeName + "\"");
            }
            if (adminLog.isErrorEnabled())
            {
                // The error message is chosen by mode: 0, 2 and 1 each have their own message, and
                // any other value shares a generic one.
                if (bustingMode == 0L)
                {
                    adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.UNSUPPORTED_SINGLE_PASS_BRUSTING_MODE, new Object[]{srcDocKind}));
                } 
                else if (bustingMode == 2L)
                {
                    adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.UNSUPPORTED_PER_RECIPIENT_BRUSTING_MODE, new Object[]{srcDocKind}));
                }
                else if (bustingMode == 1L)
                {
                    adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.UNSUPPORTED_MULTI_PASS_BRUSTING_MODE, new Object[]{srcDocKind}));
                }
                else
                {
                    adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.UNSUPPORTED_UNKNOWN_BRUSTING_MODE, new Object[]{srcDocKind}));
                }
            }

            // 2 = failed
            publicationInstance.getPublicationState().setScheduleStatus(2);
            // Status and save happen here, so the caller only has to return when this method gives
            // false.
            publicationInstance.save();
            
            return isBustingModeSupported;
        }

        //The plugin supports the busting mode, now verify that it supports the scopebatch size

        int scopeBatchSizeLimit = bustingOptions.getScopeBatchSizeLimit();
        
        // -1 means the plugin sets no batch size limit for this mode.
        if (scopeBatchSizeLimit != -1)
        {
            if (LOG.isWarnEnabled()) 
            {
                LOG.warn(srcDocKind + " supports \"" + bustingModeName 
                             + "\" bursting mode only for ScopeBatch size of " + scopeBatchSizeLimit + ".  Modifying publication appropriately.");
            }
            
            int oldScopeBatchSizeLimit = publicationInstance.getScopeBatchSize();
            // The smaller value wins, so the size can only be lowered. For example, a batch size
            // of 500 with a limit of 1 becomes 1, and 1 with a limit of 100 stays 1.
            publicationInstance.setScopeBatchSize(Math.min(oldScopeBatchSizeLimit, scopeBatchSizeLimit));
        }
        
        return isBustingModeSupported;
    }
    
    /**
     * Builds a logger only to format the mode name from the message resources. The modes are
     * mapped the same way as in verifyBustingModeSettings.
     */
    private static String getBustingModeName(long mode, ISecuritySession session, IPublication publication)
    {
        // using a dummy logger to get the properly formatted message from the resources
        PublicationLogger dummyLogger = new PublicationLogger(publication.getID(), session, publication);

        if (mode == 0L)
        {
            return dummyLogger.getMessage(LogResourceCode.ProcessingCodes.SINGLE_PASS_BRUSTING, new Object[0]);
        }
        
        if (mode == 2L)
        {
            return dummyLogger.getMessage(LogResourceCode.ProcessingCodes.PER_RECIPIENT_BRUSTING, new Object[0]);
        }
        
        if (mode == 1L)
        {
            return dummyLogger.getMessage(LogResourceCode.ProcessingCodes.MULTI_PASS_BRUSTING, new Object[0]);
        }
        
        return dummyLogger.getMessage(LogResourceCode.ProcessingCodes.UNKNOWN_BRUSTING, new Object[0]);
    }

} // End class
