package com.torvevia.publisher.scheduling;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.PerformanceLoggingTimer;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.PublicationLogger;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.processing.AuditDetailHelper;
import com.torvevia.publisher.processing.IRedistributionHelper;
import com.torvevia.publisher.processing.JobHelper;
import com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients.VariableMappingInfo;
import com.torvevia.publisher.security.SecurityHelper;
import com.torvevia.publisher.statusmonitor.IStatusMonitorConsumer;
import com.torvevia.publisher.statusmonitor.JobStatus;
import com.torvevia.publisher.statusmonitor.StatusMonitor;
import com.torvevia.publisher.statusmonitor.StatusMonitorConsumerHelper;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItem;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItems;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientPerDocProfileMapping;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientProviderColumn;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientProviderColumns;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTarget;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTargets;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDynaRecipientProfileValueMappings;
import com.torvevia.sdk.plugin.desktop.scopebatch.ISchedulingDocumentState;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatchState;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.ISecurityInfo2;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.security.IUserInfo;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValues;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValuesSet;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopePrincipals;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValue;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValues;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * This class implements document scheduling for ScopeBatch objects.
 * 
 */
public class SchedulingHelper implements IStatusMonitorConsumer {
    
    //
    // Global private variables
    //
    private ILogger m_adminLog = null;
    private IRedistributionHelper m_redistributionHelper = null;
    private IInfoStore m_infoStore = null;
    private IPublication m_publication = null;
    private IScopeBatch m_scopeBatch = null;
    private IInternalInfoStore m_internalInfoStore = null;
    private ISecuritySession m_session = null;
	private IInfoStore m_serverInfoStore = null;
    private Locale m_locale = null;
    private Map<Integer, Integer> m_scheduleDocIds2SourceDocIds = null;
    
    //
    // Constants  
    //
    private static ILogger LOG = LoggerManager.getLogger(SchedulingHelper.class);

    /**
	 * Constructor for schedule helper
     *  
     * @param session A security session for retrieving the principal ID of the user who initiated the job.
     * @param infoStore The infostore on which to perform operations
     * @param internalInfoStore An internal version of infostore for operations that should not be logged
     * @param serverInfoStore The infostore used for committing the document jobs
     * @param publication The publication object.
     * @param scopeBatch
     * @param redistributionHelper
     * @param adminLog
     */
    public SchedulingHelper(
    	ISecuritySession session,
    	IInfoStore infoStore, 
    	IInternalInfoStore internalInfoStore, 
    	IInfoStore serverInfoStore, 
    	IPublication publication,
    	IScopeBatch scopeBatch, 
        IRedistributionHelper redistributionHelper,
        ILogger adminLog) { 
        // Set member variables
        m_session = session;
        m_infoStore = infoStore;
        m_internalInfoStore = internalInfoStore;
		m_serverInfoStore = serverInfoStore;
        m_publication = publication;
        m_scopeBatch = scopeBatch;
        m_redistributionHelper = redistributionHelper;
        m_adminLog = adminLog;
        m_locale = ((PublicationLogger) adminLog).getLocale();
    }
    
    
    /**
     * This function will run document jobs for a ScopeBatch object and wait for the document jobs to be done.
     * @return true if scheduling is successful
     * @throws PublishingException.EmptyPublicationDocument
     *             Publication contains null/non-existent document
     * @throws PublishingException.InsufficientAccessRights
     *             User has no schedule rights in document
     * @throws PublishingException.InvalidPublicationDocument
     *             Publication document is not a Publication Info object instance
     * @throws SDKException
     *             Problem with INFOSTORE SDK
     */
    public boolean scheduleScopeBatch() throws SDKException, 
    										   PublishingException {
    	// Status 3 on the batch means scheduling already completed; the run then returns true
    	// without touching any document.
    	IScopeBatchState state = m_scopeBatch.getPublicationServiceState();
       	if(state.getSchedulingStatus() == 3) {
       		// If this ScopeBatch had previously completed successfully, don't rerun
    		if(LOG.isInfoEnabled())
    			LOG.info("Scheduling was previously successful for ScopeBatch [" + m_scopeBatch.getID() + 
    					"].  It will not be rerun");
    		return true;
    	}
    	
    	// Status 1 marks the batch as in progress. On the early returns below it is replaced by 2
    	// before the batch is saved.
    	state.setSchedulingStatus(1);
    	
        // Get the list of publication documents
        IInfoObjects documentObjs = getPublicationDocuments(m_infoStore,
                                                        	m_publication,
        													m_scopeBatch,
        													m_redistributionHelper, 
        													m_adminLog);
        // A null or empty document list counts as success; nothing is scheduled or waited on, and
        // the status stays at 1.
        if (documentObjs == null || documentObjs.size() == 0)
            return true;

        Collection<Integer> jobs = new LinkedList<Integer>();

        IInfoObjects scheduledJobs = m_internalInfoStore.newInfoObjectCollection();
                    
        Integer submitterID = null;
        
        // Prefer the current user as the submitter; otherwise fall back to
        // the publication's submitter.
        try {
        	// Any failure while reading the submitter is caught and leaves submitterID null, which
        	// then halts the run with status 2.
        	IUserInfo userInfo = m_session.getUserInfo();
        	if(userInfo != null)
        		submitterID = userInfo.getUserID();
        	if(submitterID == null) {
	            submitterID = (Integer) m_publication.getSchedulingInfo().properties().getProperty(PropertyIDs.SI_SUBMITTERID).getValue();
        	}
        } catch(Throwable t) {
        	submitterID = null;
        }
        
        if (submitterID == null) {
        	if (LOG.isErrorEnabled())
                LOG.error("Unable to determine publication submitter ID in Publication "
                        + m_publication.getID() + "].  Scheduling cannot continue!"
                        + " Did you properly configure your publication?");
            if (m_adminLog.isErrorEnabled())
            	m_adminLog.error(new LogContext(LogResourceCode.CommonCodes.MISSING_SUBMITTER_ID, new Object[] { m_publication.getTitle(),
                    	Integer.valueOf(m_publication.getID()) }));
            
            // We cannot continue, so set the status to error and halt
            state.setSchedulingStatus(2);
            m_scopeBatch.save();
            return false;
        }

        int ownerID = getOnBehalfOfID(m_publication, m_scopeBatch);
        // A zero or negative owner halts the run with status 2. The batch is saved so that the
        // error status is stored.
        if (ownerID <= 0) {
            if (LOG.isErrorEnabled())
                LOG.error("Unable to determine publication owner ID in publication "
                        + m_publication.getID() + "].  Scheduling cannot continue!"
                        + " Did you properly configure your publication?");
            if (m_adminLog.isErrorEnabled())
            	m_adminLog.error(new LogContext(LogResourceCode.CommonCodes.MISSING_OWNER_ID, new Object[] { m_publication.getTitle(),
            			Integer.valueOf(m_publication.getID()) }));
            // We cannot continue, so set the status to error and halt
            state.setSchedulingStatus(2);
            m_scopeBatch.save();
            return false;
        }
        
        // The map is rebuilt on each run. It links each monitored job ID to its source document so
        // onJobComplete can update the right document state.
        m_scheduleDocIds2SourceDocIds = new HashMap<Integer, Integer>();
        
        for (int i = 0; i < documentObjs.size(); ++i) {
            IInfoObject obj = (IInfoObject) documentObjs.get(i);

            int sourceDocID = obj.getID();

            ISchedulingDocumentState docState = m_scopeBatch.getSchedulingDocumentState(sourceDocID);

			// Ensure our user has sufficient access rights to schedule the document (right 21)
            ISecurityInfo2 securityObj = obj.getSecurityInfo2();
            // Right 21 is checked against the submitter. One document without the right stops the
            // whole batch with an exception before anything is committed.
            boolean granted = securityObj.checkRight(21,
                                                     "",
                                                     submitterID.intValue(),
                                                     false);
            if (granted == false)
                throw new PublishingException.InsufficientAccessRights(obj.getID(),m_publication.getID());
            
            //skip documents that have completed successfully previously
            if(docState.getStatus() == 3)
            	continue;
            
			IInfoObject existingObj = null;
            // Existing jobs are looked up only in failure-retry mode; otherwise every unfinished
            // document gets a new job.
            if (m_redistributionHelper.isFailureRetryJob()) {
        		existingObj = getExistingScopeBatchDocument(m_infoStore,
                                                            m_scopeBatch,
                                                            obj, 
                                                            m_adminLog);
            }
            
            IInfoObject runnableJob = null;

            IProperty scheduleStatus = (existingObj == null) ? null : existingObj.properties().getProperty(PropertyIDs.SI_SCHEDULE_STATUS);

            // A missing status property also counts as needing a restart, so an existing job
            // without SI_SCHEDULE_STATUS is rebuilt rather than reused. Only a status equal to 3
            // forces a restart; any other status means the existing job is only monitored again.
            boolean needToRestart = ((scheduleStatus == null) || scheduleStatus.getValue().equals(3)) ? 
                                    true :
                                    false;

			
            // If the document has already been scheduled and doesn't need a restart, then don't go through the work to reschedule it
            if((existingObj != null) && (needToRestart == false)) { 
            	jobs.add(existingObj.getID());
            	m_scheduleDocIds2SourceDocIds.put(existingObj.getID(), docState.getSourceDocumentID());
            }
            else {
                // If we are in fail retry mode and we have found an existing
                // ScopeBatchDoc that we can re-use, make it the "runnableJob"
				if(isValidScopeBatchDoc(existingObj)) {
                    prepareScopeBatchDocumentForFailRetry(existingObj,
                                                          m_scopeBatch,
                                                          sourceDocID,
                                                          m_adminLog);
					
					runnableJob = scheduledJobs.copy(existingObj,
                        							 0);
					
					// Otherwise, make a job by copying the source document
				} else {
                    // Take the files property out of the source document before copying
                    // and put it back on the copied job
                    IProperty filesProp = obj.properties().getProperty(PropertyIDs.SI_FILES);
                    Object files = (filesProp != null) ? filesProp.getValue() : null;
                    // SI_FILES is removed from the source before the copy and set again on the
                    // copy afterwards, so the source object no longer holds SI_FILES after this
                    // point. If filesProp was absent, files is null and null is what gets set on
                    // the job.
                    obj.properties().remove(PropertyIDs.SI_FILES);
					runnableJob = scheduledJobs.copy(obj,
						 2);
                    runnableJob.properties().setProperty(PropertyIDs.SI_FILES,files);
					prepareScopeBatchDocument(m_infoStore,
											  m_publication,
											  m_scopeBatch,
											  runnableJob,
											  obj.getID(),
											  m_redistributionHelper,
											  m_adminLog);
                    // The parent ID is set after the document has been prepared
					runnableJob.setParentID(m_scopeBatch.getID());
                }
                
                // Sets auditing-related ProcessingInfo for this document job
                AuditDetailHelper.setupAuditDetails(m_publication,
                                                    (PropertyBag)runnableJob.getProcessingInfo().properties(),
                                                    m_serverInfoStore);

                // This flag allows us to ensure that a job was scheduled via
                // our object
                // model must have this flag in order to be recognized later in
                // the status
                // monitor
                runnableJob.properties().setProperty(PropertyIDs.SI_CHILD_INSTANCE, true);

                // If using a server group, set the appropriate properties
                JobHelper.setServerGroupProperties(m_publication, runnableJob, true);

				// Copy the publication's processing info onto the job
                JobHelper.setProcessingInfo(m_publication, runnableJob);
                
                // Status 1 marks the document as running. onJobComplete later sets it to 3 or 2.
                docState.setStatus(1);
				
				// Add this destination as a job so we can monitor its status
				jobs.add(runnableJob.getID());
				m_scheduleDocIds2SourceDocIds.put(runnableJob.getID(), docState.getSourceDocumentID());
            }
        }
    	// Rights on the scope batch are set for the on-behalf-of owner before the jobs are
    	// committed.
    	SecurityHelper.setRightsOnScopeBatch(m_scopeBatch, ownerID);
        
        // Schedule the instances
        if (LOG.isInfoEnabled())
            LOG.info("Scheduling document jobs [scope batch ID: " + m_scopeBatch.getID()
                    + ", job IDs: " + SDKHelper.buildIDList(scheduledJobs) + "]");
        
        // Commit all of the jobs at once before scheduling them
        m_serverInfoStore.commit(scheduledJobs, true);
     	Iterator it = scheduledJobs.iterator();
     	while(it.hasNext()) {
     		IInfoObject infoObj = (IInfoObject) it.next();
    		// Kickoff properties are set after the commit and before schedule, using the same
    		// owner ID.
    		JobHelper.setJobKickoffProperties(infoObj, 
    				ownerID, 
    				false);
    	}
        m_internalInfoStore.schedule(scheduledJobs, true, true);
        
        if (LOG.isInfoEnabled() && m_adminLog.isInfoEnabled())
        {
            int scopeBatchID = m_scopeBatch.getID();
            String firstRecipient = m_scopeBatch.getFirstRecipient();
            String lastRecipient = m_scopeBatch.getLastRecipient();
            m_adminLog.info(new LogContext(LogResourceCode.SchedulingCodes.DOCUMENT_JOBS_STARTED, new Object[] {
                Integer.valueOf(scopeBatchID),
                firstRecipient,
                lastRecipient
            }));
        }

        // Wait for the document jobs to complete
        PerformanceLoggingTimer timer = PerformanceLoggingTimer.startTimer(
        		"Waiting for document jobs to complete [Publication ID: "
                        + m_publication.getID()
                        + ", scope batch ID: "
                        + m_scopeBatch.getID()
                        + ", job IDs: "
                        + SDKHelper.buildIDList(jobs) + "]");
        // This blocks until every job in jobs, new or reused, finishes, and calls onJobComplete
        // for each one.
        boolean success = StatusMonitor.waitForJobsToComplete(
				m_internalInfoStore,
                jobs,
                this);
        timer.stop();

        if (success == false)
        {
            if (LOG.isErrorEnabled())
                LOG.error("ERROR: A document job failed for ScopeBatch ["
                        + m_scopeBatch.getID() + "]");
            // On failure the batch status is set to 2 but not saved here; per-job saves happen in
            // onJobComplete.
            state.setSchedulingStatus(2);
            return false;
        }
        else {
            if (LOG.isInfoEnabled())
                LOG.info("All documents jobs completed successfully for ScopeBatch ["
                            + m_scopeBatch.getID() + "]");
            state.setSchedulingStatus(3);
            return true;
        }
    }
    
	/**
	 * Returns true only for a non-null object with files in at least one bag. An object without
	 * files is deleted as a side effect.
	 */
	private boolean isValidScopeBatchDoc(IInfoObject obj) throws SDKException {
		
		if(obj == null)
			return false;
		
		// Both files bags are read without a null check, so an existing object lacking either
		// SI_FILES bag fails here rather than returning false.
		PropertyBag processFilesBag = (PropertyBag) obj.getProcessingInfo().properties().getProperties(PropertyIDs.SI_FILES);
        PropertyBag mainFilesBag  = (PropertyBag) obj.properties().getProperties(PropertyIDs.SI_FILES);
		// With no files in either the main or the processing-info bag, the object cannot be
		// reused. It is deleted at once, and the caller then builds a fresh job from the source
		// document.
		if(mainFilesBag.getInt(PropertyIDs.SI_NUM_FILES) <= 0 && processFilesBag.getInt(PropertyIDs.SI_NUM_FILES) <= 0) {
            obj.deleteNow();
            return false;
        }
		return true;
	}

    /**
     * Call back function for asynchronous job scheduling
     * @param jobStatus document job status.
     */
    public void onJobComplete(JobStatus jobStatus) {
    	// Every monitored job ID was put into m_scheduleDocIds2SourceDocIds before waiting began,
    	// so this lookup relies on the status monitor reporting only those IDs. Any other ID would
    	// unbox null here, outside the try block.
    	int  sourceDocumentId = (m_scheduleDocIds2SourceDocIds.get(new Integer(jobStatus.jobID))).intValue();
        try {
	        // Statuses 1 and 3 are final here. Any other status only updates the publication's
	        // waiting status.
	        if ((jobStatus.status == 1) ||
	        	(jobStatus.status == 3)) {
	
	        	String warningMessage = jobStatus.job.properties().getString(PropertyIDs.SI_WARNING_MESSAGE);
	            String name = jobStatus.job.getTitle();
	
				if (warningMessage != null &&
	                warningMessage.length() > 0 &&
	                m_adminLog.isWarnEnabled())
	        	    m_adminLog.warn(new LogContext(LogResourceCode.SchedulingCodes.WARNING, new Object[] { name,
	        		    new Integer(jobStatus.jobID), warningMessage }));
	
	        	processPublicationDocumentProcessingLog(jobStatus);
	        	if (jobStatus.status == 1) {
	        		if (LOG.isInfoEnabled())
	                    LOG.info("Document job [" + jobStatus.jobID
	                            + "] completed successfully for ScopeBatch ["
	                            + m_scopeBatch.getID() + "]");
	        		m_scopeBatch.getSchedulingDocumentState(sourceDocumentId).setStatus(3);
	        		
	        	} else if (jobStatus.status == 3) {
	        		Object[] params = null;
	        		// Error scope details are built only if some error log is enabled. When params
	        		// stays null, the message falls back to the job's own title and error.
	        		if(m_adminLog.isErrorEnabled() || LOG.isErrorEnabled())
	        			params = getErrorScopeProperties(jobStatus);
	    			if (LOG.isErrorEnabled()) {
	    				String errorMsg;
	    				if (params != null && params.length >= 3) {
	    					errorMsg = "ERROR: Document job '"
	                            + params[2] + "' (ID: " + params[0] + ") scheduling failed: "
	                            + params[1];
	    				} else {
	    					errorMsg = "ERROR: Document job '"
	                            + jobStatus.job.getTitle() + "' (ID: " + jobStatus.jobID + ") scheduling failed: "
	                            + jobStatus.errorMessage;
	    				}
	    				LOG.error(errorMsg);
	    			}
	    			if (m_adminLog.isErrorEnabled())
					m_adminLog.error(new LogContext(LogResourceCode.SchedulingCodes.DOCUMENT_JOB_FAILED, params));
	    			m_scopeBatch.getSchedulingDocumentState(sourceDocumentId).setStatus(2);
	    		}
	        	
	        	// The publication is saved only when SI_STATUSINFO was actually present and
	        	// removed. Otherwise only the scope batch is saved, which keeps the per-document
	        	// status set above.
	        	if( m_publication.properties().remove(PropertyIDs.SI_STATUSINFO) != null) {
	        		m_scopeBatch.save(); //sets the scope batch state
	        		m_publication.save(); //removes the status info from the publication
	        	} else {
	        		m_scopeBatch.save();
	        	}
	        	
	        } else {
	        	StatusMonitorConsumerHelper.updatePublicationStatusWhileWaitingForJob(m_publication,
	        			jobStatus,
	        			StatusMonitorConsumerHelper.JobType.SCHEDULING_JOB);
	        }
	    } catch (SDKException e) {
	        // Failing to update the Publication status is not a show stopper.
	    }
    }
    
    public Locale getLocale() {
        return m_locale;
    }
    
    /**
     * Retrieves processing logs from the job's PropertyBag for later consumption.
     * 
     * @param jobStatus JobStatus object containing the information we need to determine
     * 						what processing errors we should report via the publication logger.
     */
    private void processPublicationDocumentProcessingLog(JobStatus jobStatus) {
    	
    	PropertyBag bag = (PropertyBag) jobStatus.job.properties().getProperties(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOGS);
    	if (bag == null)
    		return;
    	
        String name = jobStatus.job.getTitle();
        int id = jobStatus.jobID;

    	PropertyArrayHelper logs = new PropertyArrayHelper(bag, PropertyIDs.SI_TOTAL);
    	
      	int size = 0; 
      	// The early return happens only when error logging is off and either there are no entries,
      	// or the job did not fail and warnings are off. Because of short-circuiting, size keeps
      	// its value of 0 when logs is null, so the loop below does not run.
      	if ((logs == null || (size = logs.size()) <= 0 ||
        	    (jobStatus.status != 3 && !m_adminLog.isWarnEnabled())) &&
        	    !m_adminLog.isErrorEnabled())
        {
      		LOG.info("No logging message is retrieved from document job [" + jobStatus.jobID
                              + "]. Either there are no messages or logging level supressed them, or scheduling suceeded.");
      		return;
        }
	
    	boolean badLogs = false;
    	// Entries with an empty message or an unknown type only set badLogs; they never stop the
    	// loop, so the remaining entries are still reported.
    	for(int i=0; i< size; i++) {
    		IProperties entry = (IProperties)logs.get(i);
    		if(entry != null) {
    			int type = entry.getInt(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOG_TYPE);
    			String message = entry.getString(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOG_MESSASGE);
    			switch(type) {
    				case 1 : // error
            				if (message == null || message.length() <= 0) {
            					badLogs = true;
            					break;
            				}
    						if (m_adminLog.isErrorEnabled())
                    			m_adminLog.error(new LogContext(LogResourceCode.SchedulingCodes.DOCUMENT_PROCESSING_ERROR, new Object[] {
    		                		    name,
    		                            new Integer(id),
    		                            message 
    		                        }));
    						break;
    				case 2 : // warning
            				if (message == null || message.length() <= 0) {
            					badLogs = true;
            					break;
            				}
    						if (m_adminLog.isWarnEnabled())
                    			m_adminLog.warn(new LogContext(LogResourceCode.SchedulingCodes.DOCUMENT_PROCESSING_WARNING, new Object[] {
    		                		name,
    		                		new Integer(id),
    		                        message 
    		                    }));
    						break;
    				case 3 : // info
            				if (message == null || message.length() <= 0) {
            					badLogs = true;
            					break;
            				}
    						if (m_adminLog.isInfoEnabled())
                    			m_adminLog.info(new LogContext(LogResourceCode.SchedulingCodes.DOCUMENT_PROCESSING_INFO, new Object[] {
    		                		    name,
    		                		    new Integer(id),
    		                            message 
    		                        }));
    						break;
    				default: badLogs = true;
    			}
    		}
    	}
		if (badLogs && LOG.isWarnEnabled())
			LOG.warn("Document job [" + jobStatus.jobID + "] completed with bad logging messages.");
    }

    //
    // Private functions
    //
    
    /**
     * Gets the list of schedulable documents of the publication that are not yet completed in the scope batch. 
     * @param infoStore Reference to an info store object.
     * @param publication The publication object.
     * @param scopeBatch The ScopeBatch object holding the document states.
     * @param redistributionHelp Redistribution Helper class
     * @param adminLog Reference to the publication logger
     * @return If documents are found it returns an InfoObjects collection, otherwise null.
	 * @throws PublishingException
	 */
    private static IInfoObjects getPublicationDocuments(IInfoStore infoStore,
													    IPublication publication,
                                                        IScopeBatch scopeBatch,
                                                        IRedistributionHelper redistributionHelp,
                                                        ILogger adminLog) 
    															throws SDKException, 
    																	PublishingException {
     
        Collection documentCollection = publication.getSchedulableDocuments();

        if (LOG.isDebugEnabled()) 
        	LOG.debug("Number of schedulable documents in publication: " + documentCollection.size());
        
        // Check for empty number of schedulable documents
        if (documentCollection.size() == 0) {
            if (LOG.isWarnEnabled()) 
            	LOG.warn("There are no schedulable documents in the publication.");
            if (adminLog.isWarnEnabled()) {
            	adminLog.warn(new LogContext(LogResourceCode.SchedulingCodes.NO_DOCUMENTS_FOUND, null));
            }
            return null;
        }	
        
        // Build a collection of valid and unscheduled documents
	    IInfoObjects publicationDocuments = infoStore.newInfoObjectCollection();
	    
	    Iterator documentItr = documentCollection.iterator();
        while (documentItr.hasNext()) {
            IInfoObject document = (IInfoObject) documentItr.next();
            
            // Check for a NULL or non-existent document
            if (document == null) {
                if (adminLog.isErrorEnabled())
            		adminLog.error(new LogContext(LogResourceCode.SchedulingCodes.INVALID_CONFIGURATION, null));
                // One null document aborts the whole batch; no partial list is returned.
                throw new PublishingException.EmptyPublicationDocument();
            }
            
            // Documents whose scheduling state is 3 are left out here, so a rerun schedules only
            // what has not completed. If every document is in state 3, null is returned and the
            // caller treats the batch as done.
            if (scopeBatch.getSchedulingDocumentState(document.getID()).getStatus() != 3) {
            	publicationDocuments.add(document);
            }
        }
        
        if (publicationDocuments.size() <= 0) {
            if (LOG.isWarnEnabled())
                LOG.warn("There are no schedulable documents for rescheduling.");
            if (adminLog.isWarnEnabled()) {
            	adminLog.warn(new LogContext(LogResourceCode.SchedulingCodes.NO_DOCUMENTS_FOUND, null));
            }
            return null;
        } else {
            return publicationDocuments;
        }
        
    }
    /**
     * Prepares a destination job to run.
     * 
     * @param infoStore The InfoStore object on which to execute queries.
     * @param publicationInstance The publication instance object.
     * @param scopeBatch The ScopeBatch object to which the document belongs
     * @param scopeBatchDoc The ScopeBatchDocument object that is to be prepared for scheduling.
     * @param sourceDocID Source document ID. Used in determining where the job is coming from.
     * @param redistributionHelper Redistribution Helper class
     * @param adminLog  Reference to the publication logger
     * @throws SDKException
     */
    private static void prepareScopeBatchDocument(IInfoStore infoStore,
												  IPublication publicationInstance,
												  IScopeBatch scopeBatch,
												  IInfoObject scopeBatchDoc,
        										  int sourceDocID,
											  	  IRedistributionHelper redistributionHelper,
												  ILogger adminLog) 
    														    throws SDKException, 
    														    	   PublishingException {
        
        // Set the schedule information for this job
        if (LOG.isDebugEnabled())
            LOG.debug("Setting schedule information for document [" + scopeBatchDoc.getID()
                    + "] [" + scopeBatchDoc.getTitle() + "]");
                
        if (!(scopeBatchDoc instanceof IPublicationInfo)) {
        	if( adminLog.isErrorEnabled() )
        		adminLog.error(new LogContext(LogResourceCode.SchedulingCodes.INVALID_DOCUMENT, new Object[] {
            	    scopeBatchDoc.getTitle() }));
        	throw new PublishingException.InvalidPublicationDocument(String.valueOf(sourceDocID));
        }

        // Mark the document as a publication job which is not a
        // global delivery rule job
        IPublicationInfo pubInfoInScopeBatchDoc = (IPublicationInfo) scopeBatchDoc;
        // These flags must be set on the copied job before it is committed. The publication's
        // bursting mode is carried over so the job processes in the same mode.
        pubInfoInScopeBatchDoc.setMultiPassBursting(publicationInstance.getBurstingMode());
        pubInfoInScopeBatchDoc.setPublicationJob(true);
        pubInfoInScopeBatchDoc.setPublicationGlobalDeliveryRuleJob(false); 

        // Retain the source document ID so that we can access the
        // original document.
        scopeBatchDoc.properties().setProperty(PropertyIDs.SI_SOURCE_DOC_ID, sourceDocID);
        
        // Get document-specific schedule information if provided
        IProperties processingInfo = publicationInstance
            .getDocumentProcessingInfo(sourceDocID);
        if (processingInfo != null) {
            if (LOG.isDebugEnabled())
                LOG.debug("Document-specific properties found.");

            // Copy the document-specific processing info to the job
            PropertyBag scopeBatchDocProcessingInfo = (PropertyBag)scopeBatchDoc.getProcessingInfo().properties();
            scopeBatchDocProcessingInfo.putAllWithoutEncryption(processingInfo);
            // Both branches copy the main files bag into the processing info. The instance branch
            // first requires the instance to have scheduling status 1 and rejects any other status
            // as an invalid publication document.
            boolean bInstanceObj = scopeBatchDoc.isInstance();
            if(bInstanceObj) {
                // An instance document must still be pending
                int scheduleStatus = scopeBatchDoc.getSchedulingInfo().getStatus();
                if (scheduleStatus != 1) {
                	if( adminLog.isErrorEnabled() )
                		adminLog.error(new LogContext(LogResourceCode.SchedulingCodes.INVALID_DOCUMENT, new Object[] {
                    	    scopeBatchDoc.getTitle() }));
                	throw new PublishingException.InvalidPublicationDocument(String.valueOf(sourceDocID));
                }
                JobHelper.copyMainFilesBagToProcessingInfo(scopeBatchDoc);
            } else {
                JobHelper.copyMainFilesBagToProcessingInfo(scopeBatchDoc);
            }
        }
        else {
        	if (LOG.isDebugEnabled())
                LOG.debug("No document-specific properties found.");
        }

        // Build the report field mappings and scopes for the job
        if(scopeBatch.getIsDynamicRecipientsScopeBatch()) {
			buildReportFieldToProfileValueList(publicationInstance, scopeBatch, scopeBatchDoc, sourceDocID, redistributionHelper, adminLog);	        	
         } else {
         	buildReportFieldToBOEProfileList(publicationInstance, scopeBatch, scopeBatchDoc, sourceDocID, redistributionHelper, adminLog);
         }
        // Destination cleanup is switched off on the job.
        scopeBatchDoc.getSchedulingInfo().getDestinations().setCleanup(false);
    	
        // Hide the job from the user by setting the keyword property
    	scopeBatchDoc.setKeyword(SDKHelper.HIDE_FROM_INSTANCE_MANAGER_KEYWORD);
    }

    /**
     * Copies the publication's variable mappings and the principal scopes onto the job.
     * 
     * @param publicationInstance   The publication instance object.
     * @param scopeBatch            The ScopeBatch object to which the document belongs.
     * @param scopeBatchDoc         The ScopeBatchDoc object that is to be prepared for scheduling.
     * @param sourceDocID           The ID of the original source document.
     * @param redistributionHelp    Redistribution Helper class
     * @param adminLog              Reference to the publication logger
     * @throws SDKException
     */
    private static void buildReportFieldToBOEProfileList(IPublication publicationInstance,
                                                             IScopeBatch scopeBatch,
                                                             IInfoObject scopeBatchDoc,
                                                             int sourceDocID, //< It is the source doc ID
                                                             IRedistributionHelper redistributionHelp,
                                                             ILogger adminLog)
                throws SDKException {
        IPublicationDocumentProfileTargets pubDocProfileTargets = publicationInstance
            .getPublicationDocumentProfileTargets();
        IPublicationDocumentProfileTarget pubDocProfileTarget = pubDocProfileTargets
            .getDocumentProfileTarget(sourceDocID);

        IPublicationDocumentVariableMappings pubDocVariableMappings = 
            pubDocProfileTarget.getVariableMappings();
        
        IPublicationInfo pubInfoInScopeBatchDoc = (IPublicationInfo)scopeBatchDoc;
        pubInfoInScopeBatchDoc.setArtifactParentID(publicationInstance.getID());
        
        pubInfoInScopeBatchDoc
            .setPublicationDocumentVariableMappings(pubDocVariableMappings);

        // Build variable index map to locate variable index in
        // the subsequent Scopes and ScopeValues information.
        // ([variable name, subreport name]->index): 1-based index
        Map<VariableMappingInfo,Integer> variableIndexMap = new HashMap<VariableMappingInfo, Integer>();
        for (int i = 0; i < pubDocVariableMappings.size(); i++) {
            IPublicationDocumentVariableMapping varMap = (IPublicationDocumentVariableMapping)pubDocVariableMappings.get(i);
            String variableName = varMap.getVariableName();
            String subreportName = varMap.getSubreportName();
            int profileId = varMap.getProfileID();
            if (variableName != null && variableName.length() > 0) {
                variableIndexMap.put(new VariableMappingInfo(variableName, subreportName), new Integer(i+1));
            }
            else {
                // This is a BOE Profile Value and save it accordingly.
                variableIndexMap.put(new VariableMappingInfo(String.valueOf(profileId), null), new Integer(i+1));
            }
        } // end for

        // Scopes of the source scope batch
        IScopeBatchScopes scopeBatchScopes = scopeBatch.getScopes();

        Iterator scopeBatchScopeIter = scopeBatchScopes.iterator();

        // Clear the scopes already on the job
        IProcessingPublicationInfo processingPublicationInfo = (IProcessingPublicationInfo)scopeBatchDoc;
        processingPublicationInfo.setIsDynamicRecipientsScopeBatch(scopeBatch.getIsDynamicRecipientsScopeBatch());
        IScopeBatchScopes docScopes = processingPublicationInfo.getScopeBatchScopes();
        // docScopes is cleared when present, but the loop below adds to it without a null check.
        // So when the job has no scope collection and the batch has scopes, this fails.
        if( docScopes!=null )
            docScopes.clear();
        
        
        // Add scopes to the new job
        IScopeBatchScope scopeBatchScope = null;
        while (scopeBatchScopeIter.hasNext()) {
            scopeBatchScope = (IScopeBatchScope) scopeBatchScopeIter.next();
            // Copy principals scope and its associated scope value
            copyPrincipalsScopeValue(docScopes, scopeBatchScope, scopeBatchDoc, sourceDocID, variableIndexMap);
        }
        
    }

    /**
     * Builds DynamicRecipientProfileValues for each ScopeBatchScope.
     * 
     * @param publicationInstance   The publication instance object.
     * @param scopeBatch            The ScopeBatch object to which the document belongs.
     * @param scopeBatchDoc         The ScopeBatchDocument object that is to be prepared for scheduling.
     * @param sourceDocID           The ID of the original source document.
     * @param redistributionHelp    Redistribution Helper class
     * @param adminLog              Reference to the publication logger
     * @throws SDKException
     */
    private static void buildReportFieldToProfileValueList(IPublication publicationInstance,
                                                             IScopeBatch scopeBatch,
                                                             IInfoObject scopeBatchDoc,
                                                             int sourceDocID, //< It is the source doc ID
                                                             IRedistributionHelper redistributionHelp,
                                                             ILogger adminLog)
                throws SDKException {

        IPublicationInfo pubInfoInScopeBatchDoc = (IPublicationInfo) scopeBatchDoc;
        pubInfoInScopeBatchDoc.setArtifactParentID(publicationInstance.getID());
        
        IPublicationDynaRecipientProfileValueMappings profValueMappings = 
            publicationInstance.getDynamicRecipientsProfileValueMappings();
        
        // Set target document field mappings
        IDynamicRecipientPerDocProfileMapping docMapping = profValueMappings
                .getPerDocProfileValueMappings().find(sourceDocID);
        if (docMapping == null) {
            // When the publication has no per-document mapping for this source document, an empty
            // one is added to the publication's mappings. The job then receives no field mappings
            // from it.
            docMapping = profValueMappings.getPerDocProfileValueMappings().add();
            docMapping.setSourceDocumentID(sourceDocID);
        }
        
        IDynamicRecipientVariableMappings targetDocFldMappings = pubInfoInScopeBatchDoc.getDynamicRecipientVariableMappings();
        // The job's mappings are cleared first so that a prepared or re-prepared job does not
        // collect duplicate mappings.
        if (targetDocFldMappings.size() > 0) {
        	// Clear destination document mappings if they've been added already
            targetDocFldMappings.clear();
        }
        
        // Copy and add document fields mappings from publication
        IDynamicRecipientVariableMappings fldMappings = docMapping.getDynamicRecipientVariableMappings();
        Iterator iter = fldMappings.iterator();
        while (iter.hasNext()) {
            IDynamicRecipientVariableMapping fldMapping = (IDynamicRecipientVariableMapping)iter.next();
            // A mapping that cannot be added is only logged as a warning; the remaining mappings
            // are still copied.
            if (targetDocFldMappings.add(fldMapping) == false) {
                if(adminLog.isWarnEnabled())
                	adminLog.warn(new LogContext(LogResourceCode.SchedulingCodes.FIELD_MAPPINGS_FAILED, null));
                if(LOG.isWarnEnabled())
                    LOG.warn("Failed to add document fileds mapping to target document");
            }
        }
        
        IDynamicRecipientProviderColumns pColumns = profValueMappings.getProviderColumns();

        // Clear the scopes already on the job
        IProcessingPublicationInfo processingPublicationInfo = (IProcessingPublicationInfo)scopeBatchDoc;
        processingPublicationInfo.setIsDynamicRecipientsScopeBatch(scopeBatch.getIsDynamicRecipientsScopeBatch());
        IScopeBatchScopes targetDocScopes = processingPublicationInfo.getScopeBatchScopes();
        if( targetDocScopes!=null )
            targetDocScopes.clear();
        
        IScopeBatchScopes scopeBatchScopes = scopeBatch.getScopes();
        
        IScopeBatchScope srcScope;
        Iterator iter1 = scopeBatchScopes.iterator();
        while (iter1.hasNext()) {
            srcScope = (IScopeBatchScope) iter1.next();
            copyRecipientsScopeValue(targetDocScopes, srcScope, targetDocFldMappings, pColumns);
        }
        
    }
    

    /**
     * Copies the principals and document profile values of a scope batch scope into a new job scope.
     * 
     * @param docScopes
     * @param scopeBatchScope
     * @param scopeBatchDoc
     * @param sourceDocID
     * @param variable2IndexMap
     * @throws SDKException
     */
    private static void copyPrincipalsScopeValue(IScopeBatchScopes docScopes, 
                                                IScopeBatchScope scopeBatchScope, 
                                                IInfoObject scopeBatchDoc,
                                                int sourceDocID,
                                                Map<VariableMappingInfo,Integer> variable2IndexMap)
                                                            throws SDKException {

        // Each source scope becomes one unnamed scope on the job, copying its principals, its
        // artifact flag and this document's profile values.
        IScopeBatchScope targetScope = docScopes.add((String)null); // Null name
        IScopePrincipals principals = targetScope.getPrincipals();
        Iterator iter = scopeBatchScope.getPrincipals().iterator();
        while (iter.hasNext()) {
            principals.add(((Integer)iter.next()).intValue());
        }
        targetScope.setGenerateArtifacts(scopeBatchScope.isGenerateArtifacts());

        IScopeProfileValues targetProfileValues = targetScope.getDocumentProfileValues();
        IScopeProfileValues sourceProfileValues = scopeBatchScope.getDocumentProfileValues(sourceDocID);
        
        for (int i = 0; i < sourceProfileValues.size(); ++i) {
            IScopeProfileValue tarScopeProfileValue = targetProfileValues.add();
            IScopeProfileValue srcScopeProfileValue = sourceProfileValues.getProfileValue(i);
            copyScopeProfileValue(tarScopeProfileValue, srcScopeProfileValue, variable2IndexMap);
        }
    }

    /**
     * Copy scope and profile value information for dynamic recipient scheduling.
     * 
     * @param targetDocScopes
     * @param srcScope
     * @param targetDocFldMappings
     * @param pColumns
     * @throws SDKException
     */
    private static void copyRecipientsScopeValue(IScopeBatchScopes targetDocScopes, IScopeBatchScope srcScope, 
                                                 IDynamicRecipientVariableMappings targetDocFldMappings, IDynamicRecipientProviderColumns pColumns)
    throws SDKException {
        
        // Each source scope becomes one unnamed scope holding copies of the recipient infos and
        // the values mapped to the job's fields.
        IScopeBatchScope tarScope = targetDocScopes.add((String)null); // Null name
        
        IDynamicRecipientInfos tarInfos = tarScope.getDynamicRecipientInfos();
        IDynamicRecipientInfos srcInfos = srcScope.getDynamicRecipientInfos();
        
        for (int i = 0; i < srcInfos.size(); ++i) {
            IDynamicRecipientInfo srcRecipientInfo = srcInfos.getProfileValue(i);
            IDynamicRecipientInfo tarRecipientInfo = tarInfos.add();
            
            tarRecipientInfo.setIdentifyName( srcRecipientInfo.getIdentifyName() );
            tarRecipientInfo.setRecipientFullName( srcRecipientInfo.getRecipientFullName() );
            tarRecipientInfo.setRecipientEmail( srcRecipientInfo.getRecipientEmail() );
        }
        
        tarScope.setGenerateArtifacts(srcScope.isGenerateArtifacts());

        IDynamicRecipientProfileValuesSet srcData = srcScope.getDynamicRecipientProfileValuesSet();
        IDynamicRecipientProfileValuesSet tarData = tarScope.getDynamicRecipientProfileValuesSet();
        Iterator iter = srcData.iterator();
        while (iter.hasNext()) {
            IDynamicRecipientProfileValues srcValues = (IDynamicRecipientProfileValues)iter.next();
            // One profile-values entry is added per source entry even when none of its columns
            // produce a value, so the target set keeps the same count as the source.
            IDynamicRecipientProfileValues tarValues = tarData.add("ScopeBatch");            
            
            Iterator fldIter = targetDocFldMappings.iterator();
            while (fldIter.hasNext()) {
                IDynamicRecipientVariableMapping targetFldMapping = (IDynamicRecipientVariableMapping)fldIter.next();
                IDynamicRecipientProviderColumn dataColumn = (IDynamicRecipientProviderColumn)pColumns.get(targetFldMapping.getProviderColumnIndex());
                // Provider columns with a negative index have no data column and are skipped.
                if (dataColumn.getIndex() <= -1)
                    continue;
                Object srcValue = srcValues.findObject(dataColumn.getIndex());
                // Null source values are not copied, so the target holds only the fields that have
                // data.
                if (srcValue != null) {
                    tarValues.addNew(targetFldMapping.getIndex(), srcValue);
                }
            }
        }
    }

    /**
     * Copies a scope profile value, resolving its variable to the 1-based mapping index.
     * 
     * @param tarScopeProfileValue
     * @param srcScopeProfileValue
     * @param variable2Index
     * @throws SDKException
     */
    private static void copyScopeProfileValue(IScopeProfileValue tarScopeProfileValue,
    										  IScopeProfileValue srcScopeProfileValue,
    										  Map<VariableMappingInfo,Integer> variable2Index )
    throws SDKException {

    	tarScopeProfileValue.setProfileValue(srcScopeProfileValue.getProfileValue());
        tarScopeProfileValue.setProfileValueType(srcScopeProfileValue.getProfileValueType());

        String variableName = srcScopeProfileValue.getProfileVariable();
        String subreportName = srcScopeProfileValue.getProfileSubreportName();
        // The key must match the one built in buildReportFieldToBOEProfileList: the variable name
        // with the subreport, or the profile ID as text with a null subreport.
        Integer indexInteger = variable2Index.get(new VariableMappingInfo(variableName, subreportName));
        // A profile value whose variable is not among the document's mappings cannot be indexed.
        // The whole preparation of the job fails with InvalidArg.
        if (indexInteger == null){
            throw new SDKException.InvalidArg();
        }
        tarScopeProfileValue.setProfileVariableIndex(indexInteger);
        
        IProfileValueItems srcValItems = srcScopeProfileValue.getProfileValueData();
        IProfileValueItems tarValItems = null;
        
        if (srcValItems != null && srcValItems.size() > 0) {
        	tarValItems = tarScopeProfileValue.getProfileValueData();
            Iterator iter = srcValItems.iterator();
            while (iter.hasNext()) {
                IProfileValueItem srcItem = (IProfileValueItem) iter.next();
                IProfileValueItem tarItem = tarValItems.add();
                tarItem.setValueItemValue(srcItem.getValueItemValue());
            }
        }
    }
    
	/**
	 * Returns the existing scope batch document.
	 * 
	 * @param infoStore Reference to an info store object.
	 * @param scopeBatchObj Reference to the source ScopeBatch object
	 * @param sourceDocument Parent source document(for source doc) or constructed artifact document(for configured doc)
	 * @param adminLog Reference to the publication logger.
	 * @return the existing scope batch document.
	 * @throws SDKException
	 */
	private static IInfoObject getExistingScopeBatchDocument(IInfoStore infoStore,
			IScopeBatch scopeBatchObj,
	        IInfoObject sourceDocument,
	        ILogger adminLog) throws SDKException {

	    IInfoObjects objs = null;
	    int sourceDocumentID = sourceDocument.getID();
	    String sourceDocumentName = sourceDocument.getTitle();

	    try {

	    	ISchedulingDocumentState scheduleDocState = scopeBatchObj.getSchedulingDocumentState(sourceDocumentID);
	        if (scheduleDocState == null) {
	        	return null;
	        } else {
	        	// Retrieve the object by SourceDocID and ScopeBatchID.
	        	objs = SDKHelper
	        	.queryNextBatchOfObjects(
	        			infoStore,
	        			"static, SI_UNIVERSE, SI_BUSINESSVIEWS, SI_ARTIFACTS_SCOPEBATCH, SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, SI_PUBLICATIONS FROM CI_INFOOBJECTS",
	        			"SI_PARENTID = "
	        			+ scopeBatchObj.getID()
	        			+ " AND SI_SOURCE_DOC_ID = " + sourceDocumentID,
						null, 1);
		

	        	// An empty result means there is no earlier job to reuse, and the caller creates a
	        	// new one.
	        	if (objs == null || objs.size() == 0)
	        		return null;
	        	else if (objs.size() > 1) {
	        		if (LOG.isWarnEnabled())
	        			LOG.warn("Document '" + sourceDocumentName + "' (ID: "
	        					+ sourceDocumentID + ") has multiple instances when retrieving state information.");
	        		if (adminLog.isWarnEnabled())
	        			adminLog.warn(new LogContext(LogResourceCode.SchedulingCodes.INVALID_STATE_INSTANCE_COUNT, new Object[] {sourceDocumentName}));
	        	}
	        }
	    } catch (SDKException e) {
	        if (LOG.isWarnEnabled())
	            LOG.warn("Could not retrieve state information for document ID ["
	                    + sourceDocumentID + "]");
	        if (adminLog.isWarnEnabled())
	        	adminLog.warn(new LogContext(LogResourceCode.SchedulingCodes.INVALID_STATE_INSTANCE_COUNT, new Object[] {sourceDocumentName}));
	        return null;
	    }
	    // Return the first matching document retrieved
	    return (IInfoObject) objs.get(0);
	}
	
    /**
     * Prepares the files of an existing scope batch document for a fail retry run.
     * 
     * @param existingObj
     * @param scopeBatch
     * @param sourceDocID
     * @param adminLog
     * @throws SDKException
     * @throws PublishingException
     */
    private static void prepareScopeBatchDocumentForFailRetry(IInfoObject existingObj,
															  IScopeBatch scopeBatch,
															  int sourceDocID,
        													  ILogger adminLog) 
																						throws SDKException, 
																					  	PublishingException {
        if (LOG.isInfoEnabled())
        	LOG.info("[FailRetry] Prepare ScopeBatch Document");   

          IProcessingPublicationInfo processingPublicationInfo = (IProcessingPublicationInfo)existingObj;
          PropertyBag fileBag  = (PropertyBag) existingObj.properties().getProperties(PropertyIDs.SI_FILES);
          // Saved files are reused only when the publication keeps saved data and the main bag
          // lists at least one file. Otherwise the job's files are refreshed through
          // JobHelper.updateFiles.
          if( processingPublicationInfo.getPublicationKeepSavedData() && fileBag.getInt(PropertyIDs.SI_NUM_FILES)>0 ) {
              JobHelper.copyMainFilesBagToProcessingInfo(existingObj);
          } else {
        	  JobHelper.updateFiles(existingObj);
          }
    }

	/**
	 * Helper function that extracts the proper "OnBehalfOf" ID from the given publication instance and scope batch objects.
	 * @param publication The IPublication instance, used in determining the bursting mode.
	 * @param scopeBatch The IScopeBatch instance, used in determining the relevant object(s) for the OnBehalfOf property.
	 * @return The scheduler object owner's ID.
	 * @throws SDKException
	 */
	public static int getOnBehalfOfID(IPublication publication, IScopeBatch scopeBatch) throws SDKException {
		// Zero means not yet determined; it triggers the owner fallback below.
		int onBehalfOfID = 0;

		// Check for user-based security and modify the destination job appropriately.
		if (publication.getBurstingMode() == 2L) {
			// Use the ID of the first object of the first scope.
			IScopeBatchScope scope = scopeBatch.getScopes().getScope(0);
			
			if (scopeBatch.getIsDynamicRecipientsScopeBatch()==false) {
				// Non-dynamic user scheduled publication OnBehalfOf
				onBehalfOfID = scope.getPrincipals().getPrincipalID(0);
			} else {
				// Dynamic user scheduled publication OnBehalfOf
				onBehalfOfID = scope.getDynamicRecipientInfos().getProfileValue(0).getEnterpriseUserID();
			}
		}
		// A zero or negative ID from the scope, and every other bursting mode, falls back to the
		// publication owner's SI_OWNERID.
		if (onBehalfOfID <= 0) {
			// In all other cases (bursting jobs or uninitialized ID), we 
			// default to the owner as the "on behalf of" ID.
			onBehalfOfID = publication.properties().getInt(PropertyIDs.SI_OWNERID);
		}
		return onBehalfOfID;
	}
	
    /**
     * Builds the parameters for the job-failure message. For a non-dynamic batch, the message is
     * extended with the principals and profile values of every scope that generates artifacts.
     */
    private Object[] getErrorScopeProperties(JobStatus jobStatus) throws SDKException {
    	String newline = System.getProperty("line.separator");
    	StringBuffer errorMsgBuffer = new StringBuffer(jobStatus.errorMessage);

    	PublicationLogger adminPubLogger = ((PublicationLogger) m_adminLog);

    	// Add the scope recipient details to the error message
    	if (m_scopeBatch.getIsDynamicRecipientsScopeBatch()==false) {
    		// Execute a query to obtain profile and principal information
    		IInfoObjects objs;
    		objs = m_infoStore.query("SELECT SI_PUBLICATION_DOCUMENTPROFILE_TARGETS,SI_PROCESSINFO.SI_SCOPEBATCH_SCOPES FROM CI_INFOOBJECTS WHERE SI_ID=" + jobStatus.jobID);
    		// The query is by the job's own ID and objs.get(0) is used without a size check, so
    		// the job is assumed to still exist.
    		Hashtable<Integer, String> idToName = buildIDToNameTable((IInfoObject) objs.get(0));

    		// Loop over the scopes of the job
    		IProcessingPublicationInfo procPubInfo = (IProcessingPublicationInfo) objs.get(0);
    		IScopeBatchScopes scopeBatchScopes = procPubInfo.getScopeBatchScopes();
    		Iterator scopeIt = scopeBatchScopes.iterator();
    		while( scopeIt.hasNext() ) {
    			StringBuffer scopeUsers = new StringBuffer();
    			StringBuffer scopeProfileValuesBuff = new StringBuffer();
    			IScopeBatchScope scope = (IScopeBatchScope) scopeIt.next();
    			// Skip scopes that do not generate artifacts
    			if( !scope.isGenerateArtifacts()) {
    				continue;
    			}
    			IScopePrincipals principals = scope.getPrincipals();
    			// Skip scopes without any principal
    			Iterator principalIt = principals.iterator();
    			if( !principalIt.hasNext() ) {
    				continue;
    			}
    			else {
    				// List the principals of the scope
    				while( principalIt.hasNext() ) {
    					Integer principalID = (Integer)principalIt.next();
    					String name = idToName.get(principalID);
    					scopeUsers.append('\t');
    					scopeUsers.append(name);
    					scopeUsers.append(" (ID: ");
    					scopeUsers.append(principalID);
    					scopeUsers.append(")");
    					scopeUsers.append(newline);
    				}
    			}
    			// Document profile values of the scope
    			IScopeProfileValues scopeProfileValues = scope.getDocumentProfileValues();
    			Iterator scopeProfileValuesIt = scopeProfileValues.iterator();
    			IPublicationInfo pubInfo = (IPublicationInfo) objs.get(0);
    			// Profile variable mappings
    			IPublicationDocumentVariableMappings docVarMappings = pubInfo.getPublicationDocumentVariableMappings();

    			// List each profile value, or a placeholder if there are none
    			if( !scopeProfileValuesIt.hasNext() ) {
    				scopeProfileValuesBuff.append('\t');
    				scopeProfileValuesBuff.append(adminPubLogger.getMessage(
    						"FBE60502D", null));
    				scopeProfileValuesBuff.append(newline);
    			} else while( scopeProfileValuesIt.hasNext() ) {
    				IScopeProfileValue scopeProfileValue = (IScopeProfileValue) scopeProfileValuesIt.next();
    				scopeProfileValuesBuff.append("\t");
    				// Look up the variable name of the profile value
    				IPublicationDocumentVariableMapping docVarMapping = (IPublicationDocumentVariableMapping)docVarMappings.get(scopeProfileValue.getProfileVariableIndex() - 1);
    				String varName = docVarMapping.getVariableName();
    				// Without a variable name, describe it by the profile's name
    				if(varName == null) {
    					// Names come from idToName, which contains only IDs that
    					// buildIDToNameTable found. A missing name is appended as null.
    					String profileName = idToName.get(new Integer(docVarMapping.getProfileID()));
    					varName = adminPubLogger.getMessage(
    							"FBE60502C",
    							new Object[]{profileName}) + " (ID: " + docVarMapping.getProfileID() + ")";
    				}
    				scopeProfileValuesBuff.append(varName);
    				scopeProfileValuesBuff.append(' ');
    				scopeProfileValuesBuff.append(adminPubLogger.getMessage(
    						"FBE60502B",
    						null));
    				scopeProfileValuesBuff.append(newline);
    				// Profile value items
    				IProfileValueItems profileValueItems = scopeProfileValue.getProfileValueData();
    				Iterator profileValueItemsIt = profileValueItems.iterator();

    				// List each item, or a placeholder if there are none
    				if( !profileValueItemsIt.hasNext() ) {
    					scopeProfileValuesBuff.append("\t\t");
    					scopeProfileValuesBuff.append(adminPubLogger.getMessage(
    							"FBE60502D", null));
    					scopeProfileValuesBuff.append(newline);
    				} else while( profileValueItemsIt.hasNext() ) {
    					IProfileValueItem profileValueItem = (IProfileValueItem)profileValueItemsIt.next();
    					scopeProfileValuesBuff.append("\t\t");
    					scopeProfileValuesBuff.append(profileValueItem.getValueItemValue());
    					scopeProfileValuesBuff.append(newline);
    				}
    			}
    			// Append the details of this scope to the message
                String scopeDetailsMsg = adminPubLogger.getMessage(
                        "FBE60502A",
                        new Object[] {jobStatus.job.getTitle(),
                            new Integer(jobStatus.jobID),
                            scopeUsers, scopeProfileValuesBuff, newline });
    			errorMsgBuffer.append(scopeDetailsMsg);
    		}
    	}
        // The order jobID, message, title is what onJobComplete reads as params[0], params[1] and
        // params[2].
        return new Object[] {new Integer(jobStatus.jobID), errorMsgBuffer.toString(), jobStatus.job.getTitle()};
	}
	
    /**
     * Collects the principal and profile IDs used by the job's scopes and resolves their names in
     * batched queries.
     */
    private Hashtable<Integer, String> buildIDToNameTable(IInfoObject pubObj) throws SDKException {
		IProcessingPublicationInfo procPubInfo = (IProcessingPublicationInfo) pubObj;
		IPublicationInfo pubInfo = (IPublicationInfo)pubObj;
		IPublicationDocumentVariableMappings docVarMappings = pubInfo.getPublicationDocumentVariableMappings();
		IScopeBatchScopes scopeBatchScopes = procPubInfo.getScopeBatchScopes();
		Iterator scopeIt = scopeBatchScopes.iterator();
		HashSet<Integer> idSet = new HashSet<Integer>();
		while( scopeIt.hasNext() ) {
			IScopeBatchScope scope = (IScopeBatchScope) scopeIt.next();
			if( !scope.isGenerateArtifacts() )
				continue;
			IScopePrincipals principals = scope.getPrincipals();
			// Principals come only from scopes that generate artifacts, matching the scopes that
			// getErrorScopeProperties lists.
			idSet.addAll(principals);
			IScopeProfileValues scopeProfileValues = scope.getDocumentProfileValues();
			Iterator scopeProfileValuesIt = scopeProfileValues.iterator();
			while(scopeProfileValuesIt.hasNext()) {
                IScopeProfileValue scopeProfileValue = (IScopeProfileValue)scopeProfileValuesIt.next();
                IPublicationDocumentVariableMapping docVarMapping = (IPublicationDocumentVariableMapping)docVarMappings.get(scopeProfileValue.getProfileVariableIndex() - 1);
                String varName = docVarMapping.getVariableName();
                if(varName == null) {
                    idSet.add(new Integer(docVarMapping.getProfileID()));
                }
			}
		}
		
        IInfoObjects lastBatch = null;
        Hashtable<Integer,String> idToName = new Hashtable<Integer,String>();
        // IDs are removed from idSet as they are batched, at most 1000 per query, so the loop ends
        // once every ID has been queried. For example, 2500 IDs take three queries of 1000, 1000
        // and 500.
        while(!idSet.isEmpty()) {
        	LinkedList<Integer> batchIds = new LinkedList<Integer>();
    		Iterator<Integer> idIt = idSet.iterator();
    		while( idIt.hasNext() && batchIds.size() < SDKHelper.TOP_N.THOUSAND) {
    			batchIds.add(idIt.next());
    			idIt.remove();
    		}
    		// The previous batch is passed back in on each call.
    		lastBatch = SDKHelper.queryNextBatchOfObjects(m_infoStore,
    				"SI_ID,SI_NAME FROM CI_INFOOBJECTS,CI_APPOBJECTS,CI_SYSTEMOBJECTS",
    				"SI_ID IN (" + SDKHelper.buildIDList(batchIds) + ")",
    				lastBatch, SDKHelper.TOP_N.THOUSAND);
    		Iterator objIt = lastBatch.iterator();
    		while(objIt.hasNext()) {
    			IInfoObject currObj = (IInfoObject) objIt.next();
    			idToName.put(new Integer(currObj.getID()), currObj.getTitle());
    		}
        }
        return idToName;
	}
 
    //Helper functions
    @Override
    public String toString() { return this.getClass().getName(); }
}
