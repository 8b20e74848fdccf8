/*
 * Batches scheduled distribution jobs for one scope batch of a publication, runs them through the
 * infostore, waits for them, and records the outcome of each destination. Callers pass job objects
 * to jobsReady, which starts a run only when some job carries at least the configured destination
 * limit, and report creation failures through jobFailedToCreate. runRemainingJobs must come last:
 * it flushes pending jobs, sets the final distribution phase and commits every touched object.
 * Each run commits and schedules the jobs and blocks in the status monitor with this runner as
 * consumer. It then re-queries the jobs in batches to mark each destination in the shared state
 * map and write admin-log entries. Failed recipients gathered across runs become the scope batch's
 * remaining-recipient count.
 */
package com.torvevia.publisher.distribution;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.PerformanceLoggingTimer;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.PublicationLogger;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.processing.AuditDetailHelper;
import com.torvevia.publisher.processing.JobHelper;
import com.torvevia.publisher.document.DistributionUserInfo;
import com.torvevia.publisher.statusmonitor.IStatusMonitorConsumer;
import com.torvevia.publisher.statusmonitor.JobStatus;
import com.torvevia.publisher.statusmonitor.StatusMonitor;
import com.torvevia.publisher.statusmonitor.StatusMonitorConsumerHelper;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatchDistributionDestinationState;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IDestination;
import com.crystaldecisions.sdk.occa.infostore.IDestinations;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for kicking off distribution to several destinations.
 * Jobs are collected until one of them reaches the maximum number of destinations,
 * or until the remaining jobs are run explicitly.
 */
class DistributionJobRunner implements IStatusMonitorConsumer
{
	/**
	 * Developer log, separate from the admin log passed in; several info messages below are
	 * written only when both logs are info-enabled.
	 */
	private static final ILogger LOG = LoggerManager.getLogger(DistributionJobRunner.class);
	
	/* ************************* STATIC METHODS AND FIELDS ************ */
	private static final String MAX_DESTINATIONS_PER_JOB_PROPERTY = "com.torvevia.publisher.distribution.max.destinations";
	/**
	 * Limit used when the system property is missing, cannot be decoded as an integer, or is not
	 * positive.
	 */
	private static final int DEFAULT_MAX_DESTINATIONS_PER_JOB = 1000;
	/**
	 * Destination count at which jobsReady triggers a run; package-private and not final, so it
	 * can be reassigned after the static block sets it.
	 */
	static int s_maxDestinationsPerJob;
	static
	{
		// Allow a system property to override the max destinations per infostore object.
		Integer maxDestinationsPropertyValue = Integer.getInteger(MAX_DESTINATIONS_PER_JOB_PROPERTY);
		// Integer.getInteger returns null for an unset or undecodable property, so a value of 500
		// gives 500 while 0, -3 or text all fall back to 1000.
		if (maxDestinationsPropertyValue != null &&
				maxDestinationsPropertyValue.intValue() > 0)
		{
			s_maxDestinationsPerJob = maxDestinationsPropertyValue.intValue();
		}
		else
		{
			s_maxDestinationsPerJob = DEFAULT_MAX_DESTINATIONS_PER_JOB;
		}
	}
	
	/* ************************ INSTANCE FIELDS ********************** */

	private final IInfoStore m_infoStore;
	/**
	 * The internal store creates collections, schedules, queries and is handed to the status
	 * monitor; the server store performs every commit; m_infoStore only supplies the collection
	 * for the final commit.
	 */
	private final IInternalInfoStore m_internalInfoStore;
	private final IInfoStore m_serverInfoStore;
	private final ILogger m_adminLog;
	/**
	 * Read from the admin log in the constructor, used to fetch job status text and returned to
	 * the status monitor by getLocale.
	 */
	private final Locale m_locale;
	private final IPublication m_publication;
	private final IScopeBatch m_scopeBatch;
	private final Integer m_submitterID;
	/**
	 * Shared with the caller and keyed by job object ID plus 1-based destination index; entries
	 * get a status after a run, then the whole map is cleared.
	 */
	private final Map<DistributionHelper.DestinationStateKey, IScopeBatchDistributionDestinationState> m_destinationStateMap;
	/**
	 * Jobs accumulated since the last run; runJobs uses this same set as its commit set, so the
	 * scope batch is added to it until it is cleared.
	 */
	private final Set<IInfoObject> m_objectsToRun = new HashSet<IInfoObject>();
	/**
	 * Objects whose destinations were already removed after running; runRemainingJobs commits them
	 * together with the scope batch.
	 */
	private final Set<IInfoObject> m_objectsToReset = new HashSet<IInfoObject>();
	/**
	 * ANDed with each run's result, so one failed run makes the final result false.
	 */
	private boolean m_areAllDistributionJobsSuccessful = true;
	private boolean m_areAllDistributionJobsCreated = true;
	/** Flag to indicate that a log message has been written to the log for start distribution job. */
	private boolean m_distributionJobsStarted = false;
	/**
	 * User names with no job created or sitting on a failed destination; being a set, a recipient
	 * reported twice is counted once.
	 */
	private final Set<String> m_failedRecipients = new HashSet<String>();
	
	/** Set to false to start scheduling jobs.  This flag is true while rebuilding the destination map. */
	private boolean m_isRebuildingStateMap;
	
	/**
	 * adminLog must be a PublicationLogger because the locale is read through a cast; the scope
	 * batch's stored phase decides whether this runner starts in rebuilding mode.
	 */
	public DistributionJobRunner(final IInfoStore infoStore,
			final IInternalInfoStore internalInfoStore,
			final IInfoStore serverInfoStore,
			final ILogger adminLog,
			final IPublication publication,
			final IScopeBatch scopeBatch,
			final Integer submitterID,
			final Map<DistributionHelper.DestinationStateKey, IScopeBatchDistributionDestinationState> destinationStateMap)
		throws SDKException
	{
		m_infoStore = infoStore;
		m_internalInfoStore = internalInfoStore;
		m_serverInfoStore = serverInfoStore;
		m_adminLog = adminLog;
		m_locale = ((PublicationLogger) adminLog).getLocale();
		m_publication = publication;
		m_scopeBatch = scopeBatch;
		m_submitterID = submitterID;
		m_destinationStateMap = destinationStateMap;
		
		// phase 1: the destination state map is being rebuilt
		final int scopeBatchPhase = m_scopeBatch.getDistributionState().getPhase();
		// Phase 1 is what runJobs commits before scheduling, so a runner built on a scope batch
		// left in that phase treats its first batch of jobs as already submitted.
		m_isRebuildingStateMap = (scopeBatchPhase == 1);
	}

	/**
	 * Start distribution jobs if enough jobs are available.
	 * 
	 * @param jobObjects
	 * @throws SDKException
	 * @throws PublishingException
	 */
	public void jobsReady(final Set<IInfoObject> jobObjects)
		throws SDKException, PublishingException
	{
		// Every job is kept even when no run follows, so smaller jobs wait for a later trigger or
		// for runRemainingJobs.
		m_objectsToRun.addAll(jobObjects);

		boolean readyToRunJobs = false;
		final Iterator<IInfoObject> i = jobObjects.iterator();
		while (i.hasNext())
		{
			final IInfoObject jobInfo = i.next();
			final IDestinations destinations = jobInfo.getSchedulingInfo().getDestinations();
			// One job at the limit is enough: with the default 1000, a job holding 1000
			// destinations runs everything pending, while any number of 999-destination jobs keep
			// accumulating.
			if (destinations.size() >= s_maxDestinationsPerJob)
			{
				readyToRunJobs = true;
				break;
			}
		}
		
		if (readyToRunJobs)
		{
			runJobs();
		}
	}
	
	/**
	 * Indicates that a job could not be created for the passed recipients.
	 * @param errorDestinationData
	 */
	public void jobFailedToCreate(final List<DistributionUserInfo> errorDestinationData)
	{
		// Never set back to true, so runRemainingJobs reports failure and resets the phase to 0
		// however the created jobs fared.
		m_areAllDistributionJobsCreated = false;
		
		for (final DistributionUserInfo userInfo : errorDestinationData)
		{
			// These names add to the remaining-recipient count stored by runRemainingJobs.
			m_failedRecipients.add(userInfo.getUserName());
		}
	} 

	private void runJobs()
		throws SDKException, PublishingException
	{
		// With nothing pending there is no commit, schedule or wait; runRemainingJobs relies on
		// this when every job already ran.
		if (m_objectsToRun.isEmpty())
		{
			return;
		}
		
		final Set<IInfoObject> objectsToCommit = m_objectsToRun;
		// The scope batch joins the set so it is committed with the jobs and later stripped and
		// reset like them.
		objectsToCommit.add(m_scopeBatch);
		
		if (LOG.isInfoEnabled()) 
            LOG.info("Calling SendTo via save() with SI_SUBMITTERID = " + m_submitterID);
		
		final IInfoObjects commitSet = m_internalInfoStore.newInfoObjectCollection();
		final IInfoObjects scheduleSet = m_internalInfoStore.newInfoObjectCollection();
		final ArrayList<Integer> jobs = new ArrayList<Integer>();
		
		final Iterator<IInfoObject> iter = objectsToCommit.iterator();
		while (iter.hasNext()) 
		{
            final IInfoObject nextObj = iter.next();
            final int nextJobID = nextObj.getID();
			// Only objects with destinations are waited on and re-queried; an object without any
			// is still committed.
			if (!nextObj.getSchedulingInfo().getDestinations().isEmpty())
			{
				jobs.add( new Integer(nextJobID) );
			}
            
            // In rebuilding mode the jobs were committed by an earlier run, so they are neither
            // re-committed nor changed here.
            if (!m_isRebuildingStateMap)
            {
                commitSet.add(nextObj);
                JobHelper.setServerGroupProperties(m_publication, nextObj, false);
                // Clearing right-now makes the check below false for every committed object, so
                // each of them with destinations is scheduled.
                nextObj.getSchedulingInfo().setRightNow(false);
            }
            
            final boolean wasAlreadyScheduled = nextObj.getSchedulingInfo().isRightNow();
        
            // While rebuilding, an object already flagged right-now is only waited on, not
            // scheduled again.
            if ((!nextObj.getSchedulingInfo().getDestinations().isEmpty()) && (!wasAlreadyScheduled))
            {
				scheduleSet.add(nextObj);
            }
        }
		
		if (!commitSet.isEmpty())
		{
			// Setting phase 1 before the commit saves the scope batch in the rebuilding phase, so
			// a runner constructed from that saved state skips re-committing these jobs.
			m_scopeBatch.getDistributionState().setPhase(1);
			m_serverInfoStore.commit(commitSet, true);
		}
		
		if (!scheduleSet.isEmpty())
		{
			for (final Iterator<?> it = scheduleSet.iterator(); it.hasNext(); ) 
			{
				final IInfoObject infoObj = (IInfoObject) it.next();
				// Kickoff properties go only on objects about to be scheduled, carrying the
				// submitter ID logged above.
				JobHelper.setJobKickoffProperties(infoObj, m_submitterID, true);
			}
			m_internalInfoStore.schedule(scheduleSet, true, true);
		}

		if (LOG.isInfoEnabled()) 
		{
            LOG.info("Distribution phase committed: document [" + m_scopeBatch.getID() + "] has job ID [" + m_scopeBatch.getID() + "]");
        }
		
		// The first run writes the started message and every later run the continue message.
		if (LOG.isInfoEnabled() && m_adminLog.isInfoEnabled())
		{
			final int scopeBatchID = m_scopeBatch.getID();
			final String firstRecipient = m_scopeBatch.getFirstRecipient();
			final String lastRecipient = m_scopeBatch.getLastRecipient();
			if (!m_distributionJobsStarted)
			{
				m_distributionJobsStarted = true;
				m_adminLog.info(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_JOBS_STARTED, new Object[] {new Integer(scopeBatchID), firstRecipient, lastRecipient}));
			}
			else
			{
				m_adminLog.info(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_JOBS_CONTINUE, new Object[] {new Integer(scopeBatchID), firstRecipient, lastRecipient}));
			}
		}
		
		final PerformanceLoggingTimer distributionJobTimer = PerformanceLoggingTimer.startTimer("Waiting for distribution jobs to complete " +
				"[Publication ID: " + m_publication.getID() + ", " +
				"scope batch ID: " + m_scopeBatch.getID() + ", " +
				"job IDs: " + SDKHelper.buildIDList(jobs) + "]");
		// Blocks until the listed jobs finish; this runner is passed as the IStatusMonitorConsumer
		// whose onJobComplete and getLocale the monitor can call.
		boolean areDistributionJobsSuccessful = StatusMonitor.waitForJobsToComplete(m_internalInfoStore, jobs, this);
		distributionJobTimer.stop();
		
		// update the destination state map with the result of each destination
		final String where = "SI_ID IN(" + SDKHelper.buildIDList(jobs) + ")";
		IInfoObjects resultSet = null;
		
		// The loop stops on the first batch smaller than a thousand, so a last batch of exactly a
		// thousand is followed by one more query.
		do
		{
			resultSet = SDKHelper.queryNextBatchOfObjects(m_internalInfoStore, "static, SI_ARTIFACTS_SCOPEBATCH, "
			     + "SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, SI_PUBLICATIONS FROM CI_INFOOBJECTS", where, resultSet, SDKHelper.TOP_N.THOUSAND);
			final int numResults = resultSet.size();
			for (int i = 0; i < numResults; i++)
			{
				final IInfoObject nextResult = (IInfoObject) resultSet.get(i);
				final IDestinations destinations = nextResult.getSchedulingInfo().getDestinations();
				final int destCount = destinations.size();
				
				final HashSet<Integer> distributionFailures;
				
				// Without a list of failed destination indices, every destination of a
				// failed job is treated as failed.
				boolean objHadDistributionError = false;
				// When every job succeeded, per-object status and failure indexes are not read and
				// every destination counts as sent.
				if (!areDistributionJobsSuccessful)
				{
                    distributionFailures = getDistributedDestinationIndexResults(nextResult);
                    objHadDistributionError  = hasDistributedDestinationError(nextResult);
				}
                else
                {
                    distributionFailures = null;
                }
				
				boolean loggedFirstDestJobServerError = false;
				for (int j = 0; j < destCount; j++) 
				{
					final DistributionHelper.DestinationStateKey nextKey = new DistributionHelper.DestinationStateKey();
					nextKey.objectID = nextResult.getID();
					nextKey.destinationIndex = j + 1;
					final IDestination destination = (IDestination) destinations.get(j);
					// The key uses the 1-based position, matching the numbers in the failure-index
					// list.
					final IScopeBatchDistributionDestinationState destinationState = m_destinationStateMap.get(nextKey);
					boolean itemWasSent = true;
                    // Example: a failed object with five destinations and failure indexes {2,5}
                    // marks 1, 3 and 4 sent and 2 and 5 failed; with no index list all five fail;
                    // an object whose own status is 1 counts as fully sent even in a failed run.
                    if (objHadDistributionError )
                    {
                        itemWasSent = false;
                        if (distributionFailures != null && !distributionFailures.isEmpty())
                        {
                            if (!distributionFailures.contains(nextKey.destinationIndex))
                            {
                                itemWasSent = true;
                            }
                        }
                    }
					
					if (itemWasSent)
					{
						// Set the destination state map status to "sent" for this destination
			        	destinationState.setStatus(3);
						logDistributionResult(destination, true, "", m_adminLog);
					}
					else
					{
                        String errorMessage = "";
                        
                        /*
                         * Only the first failed destination of a job gets the job's error message.
                         * The message is taken from the job's status info, or from its
                         * error message when no status info is available.
                         */
                        if (!loggedFirstDestJobServerError)
                        {
                            loggedFirstDestJobServerError = true;
                            errorMessage = JobHelper.getStatusInfo(nextResult, m_locale);
                            
                            if (errorMessage == null || errorMessage.length() == 0)
                            {
                                errorMessage = nextResult.getSchedulingInfo().getErrorMessage();
                            }
                        }
                        
                        // Status 2 is the value this code writes for a failed destination, against
                        // 3 for a sent one.
                        destinationState.setStatus(2);
                        // Logging a failure also adds the destination's recipients to
                        // m_failedRecipients.
                        logDistributionResult(destination, false, errorMessage, m_adminLog);
					}
				}
			}
		} while (resultSet.size() >= SDKHelper.TOP_N.THOUSAND);
		
		// We remove the destinations from this info object, now that we are done with them
		// This also removes the destination execution states
		for (final Iterator<?> it = objectsToCommit.iterator(); it.hasNext(); ) 
		{
            final IInfoObject infoObject = (IInfoObject) it.next();
            // Applies to every committed object, including the scope batch and objects without
            // destinations.
            JobHelper.updateFiles(infoObject);
            JobHelper.removeDestinations(infoObject);
        }
		// Stripped objects are held until runRemainingJobs so they are saved in one final commit.
		m_objectsToReset.addAll(objectsToCommit);
        // Any later batch in this runner is committed and scheduled normally.
        m_isRebuildingStateMap = false;
        m_objectsToRun.clear();
		// The state map data is no longer used once rebuilding is done; free up memory
        m_destinationStateMap.clear();
        m_areAllDistributionJobsSuccessful &= areDistributionJobsSuccessful;
	}
	
	/**
	 * Runs any remaining jobs, blocking (synchronously) until results are posted.
	 * Sets the distribution phase according to the overall result and
	 * updates self and known created jobs in the infostore.
	 * 
	 * @return true if all distribution jobs were created and ran successfully, false otherwise.
	 * @throws SDKException
	 * @throws PublishingException
	 */
	public boolean runRemainingJobs()
		throws SDKException, PublishingException
	{
		// Flushes whatever jobsReady left pending, possibly nothing.
		runJobs();
		
		// cleanup chunked html/rtf distribution files now that we have processed the last of the jobs
		// from this set.
		DistributionHelper.cleanupMhtmlFiles(m_scopeBatch);
		
		final boolean success = (m_areAllDistributionJobsCreated && m_areAllDistributionJobsSuccessful);
		
		// Store the number of recipients that we weren't able to process in the Trackers
		// so that we can pick up each failed recipient
		final int numFailedRecipients = m_failedRecipients.size();
		// Counts distinct failed user names from both creation failures and failed destinations;
		// zero when everything went through.
		m_scopeBatch.getPublicationServiceState().setNumRemainingRecipients(numFailedRecipients);
		
		if (!success)
		{
			// Phase 0 on any failure and 2 on full success; either way the phase 1 set by runJobs
			// is replaced before the final commit.
			m_scopeBatch.getDistributionState().setPhase(0);	
		}
		else
		{
			m_scopeBatch.getDistributionState().setPhase(2);
		}
		
		// Added again so the scope batch is committed even when runJobs had nothing to run; the
		// set ignores the same instance twice.
		m_objectsToReset.add(m_scopeBatch);
        
        final IInfoObjects infoObjects = m_infoStore.newInfoObjectCollection();
        
        for (final Iterator<?> it = m_objectsToReset.iterator(); it.hasNext(); ) 
        {
            final IInfoObject infoObject = (IInfoObject) it.next();
            infoObjects.add(infoObject);
        }
        
        // One commit saves the new phase, the remaining-recipient count and every object whose
        // destinations were removed.
        m_serverInfoStore.commit(infoObjects, true);
		return success;
	}
	
	/**
	 * True only when the constructor found phase 1, and only until the first runJobs call that had
	 * pending jobs completes.
	 */
	public boolean isRebuildingStateMap()
	{
		return m_isRebuildingStateMap;
	}
	
    /**
     * Example: "2;;5;" yields {2, 5}; empty pieces between or after separators are skipped, an
     * empty string gives an empty set, and a non-numeric piece throws NumberFormatException.
     */
    static private HashSet<Integer> stringToHashSet(final String destinationFailureIndexes)
    {
        final HashSet<Integer> destinationFailureIndexSet = 
            new HashSet<Integer>(10);

        String destFailureIndexString;
        int i = 0;
        int lastIndex = 0;
        while (true)
        {
            // With no separator left, i becomes -1 and the tail from lastIndex is taken as the
            // last piece.
            i = destinationFailureIndexes.indexOf(';', i);
            if (i < 0)
                destFailureIndexString = destinationFailureIndexes.substring(lastIndex, destinationFailureIndexes.length());
            else
                destFailureIndexString = destinationFailureIndexes.substring(lastIndex, i);
            if (destFailureIndexString.length() > 0)
            {
                int destFailureIndex = Integer.parseInt(destFailureIndexString);
                destinationFailureIndexSet.add(destFailureIndex);
            }
            if (i < 0)
                break;
            // Steps past the separator so the next search and the next piece start after it.
            ++i;
            lastIndex = i;
        }
        return destinationFailureIndexSet;    
    }
    
    /**
     * Returns null when there is no status info or no failure-index property, which runJobs treats
     * like an empty set: every destination of an erroneous object fails.
     */
    static private HashSet<Integer> getDistributedDestinationIndexResults(final IInfoObject infoObject) {
        final IProperties statusInfo = infoObject.properties().getProperties(PropertyIDs.SI_STATUSINFO );
        if(statusInfo != null)
        {
            final IProperty destFailureIndexProp = statusInfo.getProperty(PropertyIDs.SI_DESTINATION_FAILURE_INDEX);
            if(destFailureIndexProp != null)
            {
                final String destinationFailureIndexes = (String)destFailureIndexProp.getValue();
                return stringToHashSet(destinationFailureIndexes);
            }
        }
        return null;
    }
        
    /**
     * Any status other than 1 counts as an error for this object.
     */
    static private boolean  hasDistributedDestinationError(final IInfoObject infoObject)
    throws SDKException
    {
        // status 1: success
        return infoObject.getSchedulingInfo().getStatus() != 1;
    }

    /**
     * Builds a readable destination description, pulls recipients and document scopes from the
     * destination's extra audit details, then writes one admin-log entry per recipient.
     */
    private void logDistributionResult(final IDestination dest, final boolean distributionSucceed, final String errorMessage, final ILogger adminLog) throws SDKException {
		
		final String destinationName = dest.getName();
		final PropertyBag destProps = (PropertyBag)dest.properties();
		String destinationInfo = "";
		final PropertyBag schedulingOpttBag = destProps.getPropertyBag(PropertyIDs.SI_DEST_SCHEDULEOPTIONS);
		
		// construct the destination information
		if (schedulingOpttBag != null)
		{
			// The SMTP destination is described by its addresses; every other destination by its
			// output file names.
			if (destinationName.equals("CrystalEnterprise.Smtp"))
			{
				
				final PropertyBag emails = schedulingOpttBag.getPropertyBag(PropertyIDs.SI_MAIL_ADDRESSES);
				if (emails != null)
				{
					final String to_address_tag = ((PublicationLogger)adminLog).getMessage(LogResourceCode.DistributionCodes.EMAIL_TO, new Object[0]);
					// Gives the localized to-tag, a space, then the addresses joined by " ; ".
					destinationInfo = to_address_tag+" "+getDestinationInfoAsString(emails);
				}

				final PropertyBag cc_emails = schedulingOpttBag.getPropertyBag(PropertyIDs.SI_MAIL_CC);
				if (cc_emails != null)
				{
					final String ccAddessStr = getDestinationInfoAsString(cc_emails);
					// The cc part is appended only when it has a string entry, and it is prefixed
					// with " ; " even when the to part is empty.
					if (ccAddessStr.length() > 0)
					{
						final String cc_address_tag = ((PublicationLogger)adminLog).getMessage(LogResourceCode.DistributionCodes.EMAIL_CC, new Object[0]);
						destinationInfo += " ; "+cc_address_tag+" "+getDestinationInfoAsString(cc_emails);
					}
				}
			}
			else
			{
				final PropertyBag files = schedulingOpttBag.getPropertyBag(PropertyIDs.SI_OUTPUT_FILES);
				if (files != null)
				{
					destinationInfo = getDestinationInfoAsString(files);
				}
			}
		}
		
		// Get the extra audit information which contains the customer scope and recipient info
		final PropertyBag extraAuditBag = destProps.getPropertyBag(PropertyIDs.SI_EXTRA_AUDIT_INFO);
		
		// nothing to log without the extra audit information
		if (extraAuditBag == null)
		{
			// Returning here also skips adding recipients to m_failedRecipients, since recipients
			// come only from this bag.
			return;
		}	

		// The helper reads the bag as an array sized by SI_TOTAL; entries that are not property
		// bags or have no value are skipped.
		final PropertyArrayHelper helper = new PropertyArrayHelper(extraAuditBag, PropertyIDs.SI_TOTAL);
		final StringBuffer scopeInfo = new StringBuffer();
		int numDocuments = 0;
		final ArrayList<String> recipients = new ArrayList<String>();
		final int numDetails = helper.size();

		for (int i = 0; i < numDetails; i++) 
		{
			final Object next = helper.get(i);

			if (next instanceof PropertyBag) 
			{
				final PropertyBag nextBag = (PropertyBag) next;
				final int detailID = nextBag.getInt(PropertyIDs.SI_DETAIL_ID);
				final Property prop = nextBag.getItem(PropertyIDs.SI_VALUE);
				
				if (prop != null && prop.getValue() != null)
				{
					final String detailValue = prop.getValue().toString();
					// Each recipient-name detail becomes one log entry; document-scope details are
					// joined with ";", so scopes A and B give "A;B".
					if (detailID == AuditDetailHelper.AUDIT_DETAIL_ID_RECIPIENT_NAME.intValue())
					{
						recipients.add(detailValue);
					}
					else if (detailID == AuditDetailHelper.AUDIT_DETAIL_ID_DOCUMENT_SCOPE.intValue())
					{
						if (numDocuments > 0)
						{
							scopeInfo.append(";");
						}
						scopeInfo.append(detailValue);
						numDocuments++;
					}
				}
			}
		}

		if (!distributionSucceed)
		{
			//add to the failed recipient list
			m_failedRecipients.addAll(recipients);

			for (int i = 0; i < recipients.size(); i++)
			{
				if (adminLog.isErrorEnabled())
				{
					// The destination name carries the collected info in parentheses only when
					// there is any.
					if (destinationInfo.length() > 0)
					{
						adminLog.error(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_FAILED, new Object[] {destinationName+" ("+destinationInfo+") ", recipients.get(i), scopeInfo, errorMessage}));
					}
					else
					{
						adminLog.error(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_FAILED, new Object[] {destinationName, recipients.get(i), scopeInfo, errorMessage}));
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < recipients.size(); i++)
			{
				// Success entries need both loggers info-enabled, whereas failure entries need
				// only the admin log to be error-enabled.
				if (adminLog.isInfoEnabled() && LOG.isInfoEnabled())
				{
					if (destinationInfo.length() > 0)
					{
						adminLog.info(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_SUCCESS, new Object[] {destinationName+" ("+destinationInfo+") ", recipients.get(i), scopeInfo}));
					}
					else
					{
						adminLog.info(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_SUCCESS, new Object[] {destinationName, recipients.get(i), scopeInfo}));
					}
				}
			}
		}
	}
		
	/**
	 * Concatenates all the strings contained in the destinations properties with ';'
	 * separators so we can log the destination "to" addresses into the audit log.
	 */
	private String getDestinationInfoAsString(final PropertyBag infoBag)
	{
		final StringBuffer destinationInfo = new StringBuffer();
		final PropertyArrayHelper helper = new PropertyArrayHelper(infoBag, PropertyIDs.SI_TOTAL);
        final int numProps = helper.size();

		for (int i = 0; i < numProps; i++) 
		{
            final Object next = helper.get(i);

			// Only string entries are joined: three strings give "a ; b ; c" and none give an
			// empty string.
			if (next instanceof String) 
			{
				if (destinationInfo.length() > 0)
				{
					destinationInfo.append(" ; ");
				}
				destinationInfo.append(next);
			}
		}
		return destinationInfo.toString();
	}

	/* (non-Javadoc)
	 * @see com.torvevia.publisher.statusmonitor.IStatusMonitorConsumer#onJobComplete(com.torvevia.publisher.statusmonitor.JobStatus)
	 */
	public void onJobComplete(final JobStatus jobStatus)
	{
		// Status 1 or 3 clears status info left on the publication by an earlier failed job; any
		// other status goes to the helper to update the publication while waiting.
		try 
		{
			// status 1: success, 3: success with info
			if (jobStatus.status == 1 || jobStatus.status == 3)
			{
				/*
				 * Clear out previously set status info in case we are in the middle of a loop in
				 * which a previously ran job (with status info) had failed
				 */
				final Object removed = m_publication.properties().remove(PropertyIDs.SI_STATUSINFO);
				
				// Saving only when something was removed avoids a store write on every successful
				// job.
				if (removed != null)
				{
					m_publication.save();
				}
			}
			else
			{
				StatusMonitorConsumerHelper.updatePublicationStatusWhileWaitingForJob(m_publication, jobStatus, StatusMonitorConsumerHelper.JobType.DISTRIBUTION_JOB);
			}	
		}
		catch (final SDKException e) 
		{
		}
	}
	
	/* (non-Javadoc)
	 * @see com.torvevia.publisher.statusmonitor.IStatusMonitorConsumer#getLocale()
	 */
	public Locale getLocale()
	{
		// The admin log's locale, read once in the constructor.
		return m_locale;
	}
	
	/** 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
	{
		return getClass().getName();
	}
}
