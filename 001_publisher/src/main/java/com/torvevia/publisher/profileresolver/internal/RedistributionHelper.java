package com.torvevia.publisher.profileresolver.internal;

import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.SDKHelper2;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.InfoStoreAdaptor;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClauseBuilder;
import com.torvevia.publisher.processing.IRedistributionHelper;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerInfo;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlers;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDynamicRecipients;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopePrincipals;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RedistributionHelper implements IRedistributionHelper {
	public RedistributionHelper(IInfoStore infoStore) {
		// The raw store is wrapped so every query goes through the adaptable interface.
		m_infoStore = new InfoStoreAdaptor(infoStore);
	}
	
	public RedistributionHelper(IAdaptableInfoStore infoStore) {
		m_infoStore = infoStore;
	}

	public Collection<Integer> getRerunPrincipals() throws SDKException {
		return m_rerunPrincipals ;
	}

	public Collection<Integer> getExcludedPrincipals() throws SDKException {
		return m_excludedPricipals;
	}

	public Collection<Object> getRerunDynamicRecipients() throws SDKException {
		return m_rerunRecipients;
	}
	
	public boolean checkRerunScope(IScopeBatchScope scopebatchScope)
			throws SDKException {
		// if there's no rerun recipients or rerun Principals
		// return true directly.
		if ((m_rerunPrincipals == null) && (m_rerunRecipients == null)) {
			// Null for both means nothing limits the rerun, so every scope batch takes part.
			return true;
		}
		
		// get the dynamic recipients info.
		IDynamicRecipientInfos recipientInfos = scopebatchScope.getDynamicRecipientInfos();
		
		// 1st round : check if the dynamic recipient info is in rerun recipients list.
		if (recipientInfos != null && recipientInfos.size() > 0) {
			// The scope has dynamic recipients, but all recipients rerun, so no per-recipient
			// match is needed.
			if (m_rerunRecipients == null) {
				return true;
			}
			
			// go through the recipientInfos.
			Iterator<IDynamicRecipientInfo> infoIter = recipientInfos.iterator();
			while (infoIter.hasNext()) {
				IDynamicRecipientInfo recipientInfo = infoIter.next();				
				// Recipients are matched by identify name, so the rerun list must hold the same
				// strings.
				if (m_rerunRecipients.contains(recipientInfo.getIdentifyName())) {
					return true;
				}
			}
		}
		
		// 2nd round : check if the scope principals are in rerun principals.
		IScopePrincipals principalsInfos = scopebatchScope.getPrincipals();
		if (principalsInfos != null && principalsInfos.size() > 0) {
			// The scope has principals and all principals rerun.
			if (m_rerunPrincipals == null) {
				return true;
			}
			
			// go through the principalsInfos.
			Iterator<Integer> infoIter = principalsInfos.iterator();
			while (infoIter.hasNext()) {
				Integer id = infoIter.next();
				
				if (m_rerunPrincipals.contains(id)) {
					return true;
				}
			}
		}

		// A scope with neither recipients nor principals ends here too once any rerun filter is
		// set.
		return false;
	}
	
	public boolean isRedistributionJob() {
		return m_isRedistributionJob;
	}

	public boolean isFailureRetryJob() {
		return m_isFailureRetryJob;
	}

    public void createRedistributionInfo(IPublication publicationInstance)
            throws SDKException {
    	computeJobRunningType(m_infoStore, publicationInstance);
    	// Each collection is built only once per helper; later calls keep the first result even
    	// for another publication instance.
    	if (m_excludedPricipals == null) {
    		m_excludedPricipals = buildExcludedPrincipalsCollection(publicationInstance, m_infoStore);
    	}
    	if (m_rerunPrincipals == null) {
    		m_rerunPrincipals = buildRerunPrincipalsCollection(publicationInstance, m_infoStore);
    		if (m_rerunPrincipals != null && m_excludedPricipals != null) {
    			// Both sets hold user IDs after group expansion, so an excluded user is dropped
    			// from the rerun set even when the rerun entry named that user's group.
    			m_rerunPrincipals.removeAll(m_excludedPricipals);
    		}
    	}
    	if (m_rerunRecipients == null) {
    		m_rerunRecipients = buildRerunRecipientsCollection(publicationInstance);
    	}
    }

    public boolean isRerunForAllPrincipals() {
    	// A null set means every principal reruns; an empty set means none does, so the two must
    	// not be merged.
    	return m_rerunPrincipals == null;
    }

    public boolean isRerunForAllRecipients() {
    	return m_rerunRecipients == null;
    }

    public boolean isRerunForPrincipal(String principalID) {
    	if (m_rerunPrincipals == null) {
    		return true;
    	}
    	try {
    		// A principal ID that is not a number is never treated as a rerun principal.
    		return m_rerunPrincipals.contains(new Integer(Integer.parseInt(principalID)));
    	}catch(NumberFormatException nfe) {
    		return false;
    	}
    }

    public boolean isRerunForRecipient(String recipientID) {
    	if (m_rerunRecipients == null) {
    		// Null means all recipients rerun.
    		return true;
    	}
    	return m_rerunRecipients.contains(recipientID);
    }
    
    /**
     *  Compute the running status.
     * @param infoStore
     * @param publicationInstance
     * @throws SDKException
     */
    private void computeJobRunningType(IAdaptableInfoStore infoStore, IPublication publicationInstance) throws SDKException {
    	int globalDeliveryRuleStatus = publicationInstance.getPublicationState().getGlobalDeliveryRuleResult();
        int schedulingStatus = publicationInstance.getPublicationState().getScheduleStatus();
        int resolverStatus = publicationInstance.getPublicationState().getProfileResolutionStatus();
        boolean isReadyForRedistribution = publicationInstance.getPublicationState().isReadyForRedistribution();
        
        // A rule result of 0 returns before the reschedule query, so no publication state is reset
        // on this path.
        if (globalDeliveryRuleStatus ==  0) {
        	m_isRedistributionJob = false;
        	m_isFailureRetryJob = false;
        	return ;
        }
        
        // Init the states.
        m_isRedistributionJob = false;
        m_isFailureRetryJob  = false;
        
        // check for reschedule.
        if (isReschedule(infoStore, publicationInstance)){
        	return;
        }
        
        // Any status other than 1 marks a failure retry; this does not exclude the redistribution
        // flag below, so both can be true.
        if ( (globalDeliveryRuleStatus != 1)	||
        	 (resolverStatus != 1) 			||
             (schedulingStatus != 1)) {
            //on failure retry
            m_isFailureRetryJob = true;
        }
        
    	if (isReadyForRedistribution) {
    		// on a entire re-run.
    		m_isRedistributionJob = true;    		
    	}
    }
    
    /**
     * Build the collection for the re-run principals.
     * 
     * @param publication
     * @param infoStore
     * @return
     * @throws SDKException
     */
    private static Collection<Integer> buildRerunPrincipalsCollection(IPublication publication, IAdaptableInfoStore infoStore) throws SDKException {
    	// An empty or null rerun list gives an empty set, meaning no principal reruns, unlike the
    	// null that means all.
    	Collection<Integer> rerunBag = publication.getPrincipalsReRun();
    	
    	if ((rerunBag != null) && (rerunBag.size() > 0)){
    		return buildUserCollection(rerunBag, infoStore);
    	}
    	
    	// if it is null or zero, return empty collection.
    	return Collections.emptySet();
    }
    
    /**
     * Build a collection for the excluded principals.
     * @param publication
     * @param infoStore
     * @return
     * @throws SDKException
     */
    private static Collection<Integer> buildExcludedPrincipalsCollection(IPublication publication, IAdaptableInfoStore infoStore) throws SDKException {
    	return buildUserCollection(publication.getExcludedPrincipals(), infoStore);
    }

    /**
     * Build the rerun recipients.
     * @param publication
     * @return
     * @throws SDKException
     */
    private static Collection<Object> buildRerunRecipientsCollection(IPublication publication) throws SDKException {
    	if (publication.isDynamicRecipientsReRunAll()) {
    		// Null tells the callers that every dynamic recipient reruns.
    		return null;
    	}
    	
    	IPublicationDynamicRecipients rerunRecipients = publication.getDynamicRecipientsReRun();
    	// An empty set means no dynamic recipient reruns.
    	if (rerunRecipients.size() <= 0) {
    		// if the rerun recipients is zero, return an empty collection.
    		return Collections.emptySet();
    	}
    	
    	// create a recipient collection
    	Collection<Object> rerunCollection = new ArrayList<Object>();
    	for (int i = 0; i < rerunRecipients.size(); i++) {
    		rerunCollection.add(rerunRecipients.get(i));     		
    	}
    	
    	// remove the excluded dynamic recipients.
    	IPublicationDynamicRecipients excludedRecipaints = publication.getExcludedDynamicRecipients();
    	for (int i = 0; i < excludedRecipaints.size(); i++) {    		
    		// Each call removes one matching entry by equals; a value listed twice in the rerun
    		// list needs two exclusions.
    		rerunCollection.remove(excludedRecipaints.get(i));
    	}
    	return rerunCollection;
    }

    /**
     * For the passed in Principals(IDs), this method will return the SI_ID of 
     * the User objects in a Collection. For the User Groups, we
     * will number each of the users in the group and remove the Duplicate 
     * users in the list of user IDs
     * 
     * @param principals to be included (Could be user, group or mixed)
     * @return Collection of user IDs (SI_IDs)
     * @throws SDKException
     */
    private static Collection<Integer> buildUserCollection(Collection<Integer> principals, 
    		IAdaptableInfoStore infoStore)
    throws SDKException 
    {
    	// A HashSet keeps each user ID once even when a user is named directly and through one or
    	// more groups.
    	Collection<Integer> retCollection = new HashSet<Integer>();
    	// No principals gives an empty set, which rerun callers read as no principal at all.
    	if(principals.size() <= 0) return retCollection;

    	//the set of properties to return per Infoobject
    	final String select = "SI_ID, SI_USERNAME FROM CI_SYSTEMOBJECTS";

    	// generate the where clause for the query.
    	final WhereClause where = WhereClauseBuilder.and(WhereClauseBuilder.or
    			(
    					WhereClauseBuilder.in(PropertyIDs.SI_ID, principals),
    					WhereClauseBuilder.descendants (WhereClauseBuilder.equals(PropertyIDs.SI_NAME, "UserGroup-User"), WhereClauseBuilder.in(PropertyIDs.SI_ID, principals))
    			),
    			WhereClauseBuilder.equals(PropertyIDs.SI_KIND, "User"));

    	//perform the batch query.
    	for (IInfoObject infoObject : SDKHelper2.batchQuery(infoStore, select, where, SDKHelper.TOP_N.TENTHOUSAND))
    	{
    	    //retrieve the result row properties.
    	    final Integer userId = infoObject.getID();

    	    //check to see if the value has already been added to the collection.
    	    if (!retCollection.contains(userId))
    	    {
    	        retCollection.add(userId);
    	    }
    	}

    	return retCollection;
    }
    
    /**
     * check if this is a reschedule job.
     * This method will clear the all related publication state.
     * @param infoStore
     * @param pubInstance
     * @return
     * @throws SDKException
     */
    public boolean isReschedule(IAdaptableInfoStore infoStore, IPublication pubInstance) throws SDKException {
		// The result is cached per helper, so the query, the state reset and the save run at most
		// once.
		if (m_isRescheduleJob == null) {
		  final WhereClause where = WhereClauseBuilder.and(WhereClauseBuilder.equals(PropertyIDs.SI_PARENTID, pubInstance.getID()),
		    		  WhereClauseBuilder.or(WhereClauseBuilder.equals(PropertyIDs.SI_KIND, "ScopeBatch"), 
		    				  WhereClauseBuilder.equals(PropertyIDs.SI_IS_PUBLICATION_LOG_FILE, true)));
	    	
	    	// A limit of 1 is enough, since only whether any scope batch or log file child exists
	    	// matters.
	    	List<IInfoObject> objs = infoStore.query("SI_ID FROM CI_INFOOBJECTS", where, 1, null);
	    	// No such child exists, so the run-state fields, log position and the read-recipients
	    	// handler's document instance ID are reset before saving.
	    	if (objs.size() <= 0) {
	    		//	it is a first run.
	        	pubInstance.getPublicationState().getStartedRecipients().clear();
	        	pubInstance.getPublicationState().setGlobalDeliveryRuleResult(0);
	        	pubInstance.getPublicationState().setLastDynamicRecipientIdentifier(null);
	        	pubInstance.getPublicationState().setProfileResolutionStatus(0);
	        	pubInstance.getPublicationState().setScheduleStatus(0);
	        	pubInstance.getPublicationState().setSecuritySettingStatus(0);
	        	pubInstance.getPublicationState().setIsReadyForRedistribution(false);
	        	pubInstance.setLogFileID(0);
	        	pubInstance.setLastLogUploadPosition("");
	        	IPublicationEventHandlers handlers = pubInstance.getPublicationEventHandlers();
	        	if (handlers != null) {
	        		IPublicationEventHandler handler = handlers.getPublicationEventHandler(PropertyIDs.SI_ON_READ_RECIPIENTS);
	        		if (handler!=null && !handler.isEmpty()) {
	        			// Only the first handler entry is reset.
	        			IPublicationEventHandlerInfo handlerInfo = (IPublicationEventHandlerInfo) handler.get(0);
	        			if (handlerInfo != null) {
	        				handlerInfo.setDynamicDataDocumentInstanceID(0);
	        			}
	        		}
	        	}
	           	
	        	// save the changes to publication.
	        	pubInstance.save();
	        	
	    		// this is a reschedule job.
	    		m_isRescheduleJob = true;
	    	}
	    	else { 
	    		// this is not a reschedule job.
	    		m_isRescheduleJob = false;
	    	}
		}
    	
    	return m_isRescheduleJob;
    }

	private boolean m_isRedistributionJob = false;
	private boolean m_isFailureRetryJob = false;
	/**
	 * Null in these three collections means no restriction; createRedistributionInfo fills them.
	 */
	private Collection<Integer> m_rerunPrincipals = null;
	private Collection<Integer> m_excludedPricipals = null;
	private Collection<Object> m_rerunRecipients = null;
	private Boolean m_isRescheduleJob = null;
	private final IAdaptableInfoStore m_infoStore;
}
