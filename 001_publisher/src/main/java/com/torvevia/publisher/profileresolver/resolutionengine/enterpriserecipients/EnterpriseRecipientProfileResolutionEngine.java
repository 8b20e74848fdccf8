/*
 * Works out, for every user reached by a publication's recipients, which profile values
 * personalize each of the publication's documents, and hands users to the scope batch creator
 * grouped by identical personalization. createPrincipalScopes first records the schedulable
 * documents and their kind, then fetchProfileValuesFromAllPrincipals uses buildProfileTargetsMap
 * to fill m_docProfileValues with each user's or group's own values. findScopesForAllRecipients
 * then pages through the recipient users, loads their ancestor groups into m_ancestorMap, and
 * resolves each user by walking up the group hierarchy, with group results held in a
 * soft-referenced cache. That order matters: the document set and kind must exist before targets
 * are built, and m_ancestorMap must be loaded before any user is resolved.
 */
package com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.SDKHelper2;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClauseBuilder;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.processing.IRedistributionHelper;
import com.torvevia.publisher.document.DistributionUserInfo;
import com.torvevia.publisher.profileresolver.internal.ProfileResolver;
import com.torvevia.publisher.profileresolver.resolutionengine.AbstractProfileResolutionEngine;
import com.torvevia.sdk.plugin.desktop.common.internal.AbstractPrincipal;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValue;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItem;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItems;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValues;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTarget;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTargets;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroup;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnterpriseRecipientProfileResolutionEngine extends AbstractProfileResolutionEngine
{
	private static ILogger LOG = LoggerManager.getLogger(EnterpriseRecipientProfileResolutionEngine.class);
	
	/**
	 * Placeholder tokens that getReplacedValues swaps for the recipient's name, full name and
	 * e-mail address, matched literally and ignoring case.
	 */
	private static final String USERNAME_EXPRESSION = "%USER.SI_NAME%";
	private static final String USERFULLNAME_EXPRESSION = "%USER.SI_USERFULLNAME%";
	private static final String USEREMAILADDR_EXPRESSION = "%USER.SI_EMAIL_ADDRESS%";

	private final IRedistributionHelper m_redistributionHelper;
	private final IEnterpriseRecipientScopeBatchCreator m_scopeBatchCreator;
	
	private final IAdaptableInfoStore m_infoStore;
	
	/**
	 * Keyed by principal ID (user or group) and holding only that principal's own values per
	 * document, before any inheritance from parent groups; filled once by
	 * fetchProfileValuesFromAllPrincipals and read during the hierarchy walk.
	 */
	private final Map<Integer, MultiDocPersonalization> m_docProfileValues = new HashMap<Integer, MultiDocPersonalization>();

	private final Set<Integer> m_effectiveDocuments = new HashSet<Integer>();	//valid document IDs in this publication
	
	/**
	 * Replaced for every page of users by getAncestors, so it only holds the groups above the
	 * users currently being processed; a parent missing from it is logged and skipped.
	 */
	private Map<Integer, IUserGroup> m_ancestorMap;
	/**
	 * Set in createPrincipalScopes to the kind of the last schedulable document iterated, and used
	 * to pick formulas and to decide how unnamed variable mappings are handled.
	 */
	private String m_documentKind; // there is one document kind per publication
	
	/**
	 * Maps "principalID|documentID" to the resolved personalizations of a group. The soft
	 * reference lets the collector drop the whole cache under memory pressure; cacheResult then
	 * starts a new one and lookups simply recompute.
	 */
	private SoftReference<Map<String, Set<SingleDocPersonalization>>> m_cacheRef = new SoftReference<Map<String, Set<SingleDocPersonalization>>>(null);

	public EnterpriseRecipientProfileResolutionEngine(IPublication publication, ILogger adminLog, 
			IRedistributionHelper redistributionHelper, IEnterpriseRecipientScopeBatchCreator scopeBatchCreator,
			IAdaptableInfoStore infoStore)
	{
		super(publication, adminLog);
		m_redistributionHelper = redistributionHelper;
		m_scopeBatchCreator = scopeBatchCreator;
		m_infoStore = infoStore;
	}
	
	/**
	 * Entry point for building scopes; when the publication state's profile resolution status
	 * equals 1 it only logs the start and end and does no work.
	 */
	public void createPrincipalScopes(long recipientsLimit) throws SDKException,
			PublishingException 
	{
		if(LOG.isInfoEnabled())
			LOG.info("Processing BOE principals scopes started");
		
		if(m_publication.getPublicationState().getProfileResolutionStatus() != 1)
		{
			Iterator<IInfoObject> iter = m_publication.getSchedulableDocuments().iterator();
			
			while(iter.hasNext()) {
				IInfoObject schedulableDocument = iter.next();
				// Each document overwrites m_documentKind, so it ends holding the kind of the last
				// document; with no documents it stays null and m_effectiveDocuments stays empty.
				m_effectiveDocuments.add(new Integer(schedulableDocument.getID()));
				m_documentKind = schedulableDocument.getKind();
			}
			
			if(LOG.isInfoEnabled())
				LOG.info(" Processing Document Type is "+m_documentKind);
			
			// A separate set is built so removing excluded principals leaves the publication's own
			// collection untouched; e.g. principals {10,11,12} with 11 excluded gives {10,12}.
			Set<Integer> explicitSubscribers = new HashSet<Integer>(m_publication.getPrincipals());
			explicitSubscribers.removeAll(m_publication.getExcludedPrincipals());
			
			if(explicitSubscribers.size() > 0)
			{
				if(LOG.isInfoEnabled())
					LOG.info(" Get ProfileValues from Principals");
				
				// Must run before findScopesForAllRecipients, because resolving a user reads the
				// profile values this step stores in m_docProfileValues.
				fetchProfileValuesFromAllPrincipals();
				
				if(LOG.isInfoEnabled())
					LOG.info(" Find scopes for all Principals");
				
				findScopesForAllRecipients(explicitSubscribers, recipientsLimit);
			}
			else
			{
				if(LOG.isInfoEnabled())
					LOG.info(" No Principals specified in the publication");
			}
		}
		
		if(LOG.isInfoEnabled())
			LOG.info("Processing BOE principals scopes done");
	}

	/**
	 * Collects, for every principal tied to a targeted profile, one ScopeData per variable mapping
	 * of every document that uses that profile. A missing value or formula throws unless the
	 * publication shows all data for null profile values, in which case NULL_EXPRESSION stands in.
	 */
	private void fetchProfileValuesFromAllPrincipals() throws SDKException, PublishingException
	{
		Map<Integer, Map<Integer, List<VariableMappingInfo>>> profileTargets = buildProfileTargetsMap();
		
		// With no profile targets nothing is queried, m_docProfileValues stays empty and every
		// user later resolves to an empty personalization.
		if(profileTargets.size() > 0) {
		String select = "SI_OBTYPE, SI_PROFILE_VALUES FROM CI_SYSTEMOBJS";
		
		// Selects objects that are children, through the relation named Profile-Principal, of the
		// profile IDs that are keys of profileTargets.
		WhereClause where = WhereClauseBuilder.children(
				WhereClauseBuilder.equals(PropertyIDs.SI_NAME, "Profile-Principal"), 
				WhereClauseBuilder.in(PropertyIDs.SI_ID, profileTargets.keySet()));
		
		
		for(IInfoObject infoObj: SDKHelper2.batchQuery(m_infoStore, select, where, SDKHelper.TOP_N.TENTHOUSAND)) {
			
			AbstractPrincipal principal = (AbstractPrincipal)infoObj;

			IProfileValues profileValues = principal.getProfileValues();
			
			Iterator<IProfileValue> profileValueIter = profileValues.iterator();
			
			while(profileValueIter.hasNext()) {
				final IProfileValue profileValue = profileValueIter.next();
				
				// A principal may carry values for profiles that no effective document maps; those
				// values are ignored here.
				if(!profileTargets.keySet().contains(new Integer(profileValue.getProfileID())))
					continue;
				
				Integer principalID = new Integer(principal.getID());
				// The per-principal entry is created lazily, so only principals with at least one
				// targeted profile value appear in m_docProfileValues.
				MultiDocPersonalization multiDocPersonalization = m_docProfileValues.get(principalID);
				if(multiDocPersonalization == null)
				{
					multiDocPersonalization = new MultiDocPersonalization();
					m_docProfileValues.put(principalID, multiDocPersonalization);
				}
				
				Set<String> tValues = new HashSet<String>();
				
				// Target type 2 takes its values from the item list; an empty list becomes a
				// single NULL_EXPRESSION when null values are allowed, otherwise the error is
				// logged to both logs and publishing stops.
				if(profileValue.getTargetType() == 2)
				{
					IProfileValueItems items = profileValue.getValues();
					if(items.size() == 0) {
						if (!m_publication.isShowAllDataForNullProfileValues())
						{
							if(LOG.isErrorEnabled())
								LOG.error("Unable to find valid profile value from principal with ID ["+principalID+"] " +
																"for profile with ID ["+profileValue.getProfileID()+"].");
							
							if (m_adminLog.isErrorEnabled()) {
								 m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_PROFILE_VALUE, new Object[] {
										 principal.getTitle(), principalID,  new Integer(profileValue.getProfileID())}));
									 }     
							
							throw new PublishingException.UnableToFindProfileValue(principal.getID(), profileValue.getProfileID());
						}
						tValues.add(NULL_EXPRESSION);
					}
					else
					{
						for(int k=0; k<items.size(); k++) {
							IProfileValueItem item = (IProfileValueItem)items.get(k);
							
							if(item != null) {
								if(item.getValueItemValue() == null) 
								{
									if (m_publication.isShowAllDataForNullProfileValues()) 
									{
										// The null item is overwritten in place on the profile
										// value item, so the NULL_EXPRESSION written here is also
										// what is added to tValues just below.
										item.setValueItemValue(NULL_EXPRESSION);
									} 
									else
									{
										if(LOG.isErrorEnabled())
											LOG.error("Unable to find valid profile value from principal with ID ["+principalID+"] " +
																"for profile with ID ["+profileValue.getProfileID()+"].");  
										
										if (m_adminLog.isErrorEnabled()) {
											 m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_PROFILE_VALUE, new Object[] {
													 principal.getTitle(), principalID, new Integer(profileValue.getProfileID())}));
												 }
		
										throw new PublishingException.UnableToFindProfileValue(principal.getID(), profileValue.getProfileID());
									}

								}
								tValues.add(item.getValueItemValue());
							}
						}
					}
				}
				else if(profileValue.getTargetType() == 1)
				{
					// Target type 1 uses a formula for the current document kind, preferring the
					// internal formula and falling back to the plain one only when the internal
					// one is null.
					String tempValue = profileValue.getInternalFormula(m_documentKind);
					
					if(tempValue == null) 
					{
						tempValue = profileValue.getFormula(m_documentKind);
					}
					
					if(tempValue == null)
					{
						if (m_publication.isShowAllDataForNullProfileValues())
						{
							tempValue = NULL_EXPRESSION;
						}
						else
						{
							if(LOG.isErrorEnabled())
								LOG.error("Unable to find a valid profile filter expression for the document type \""
											+ m_documentKind +"\" for the user or group with ID ["+principalID+ "] and profile with ID ["+profileValue.getProfileID()+"]. ");
							
							if (m_adminLog.isErrorEnabled()) {
								 m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_PROFILE_FILTER_EXPRESSION, new Object[] {
										m_documentKind, principalID, new Integer(profileValue.getProfileID())}));
									 }     
														
							throw new PublishingException.UnableToFindProfileFilterExpression(m_documentKind, principal.getID(), profileValue.getProfileID());
						}
					}
					
					// For target types other than 1 and 2 tValues stays empty, yet a ScopeData
					// with that empty set is still recorded for every mapping below.
					if (tempValue != null) 
					{
						tValues.add(tempValue);
					}
				}
				
				
				// Never null here, since profile values whose ID is not a key of profileTargets
				// were skipped earlier.
				Map<Integer, List<VariableMappingInfo>> targetMap = profileTargets.get(new Integer(profileValue.getProfileID()));
				
				
				for (Map.Entry<Integer, List<VariableMappingInfo>> entry : targetMap.entrySet()) {

					int docID = entry.getKey().intValue();
					List<VariableMappingInfo> mappingInfos = entry.getValue();
					
					final SingleDocPersonalization pValues;
					SingleDocPersonalization singleDocPersonalization = multiDocPersonalization.getSingleDocPersonalization(docID);
					if(singleDocPersonalization != null)
					{
						pValues = singleDocPersonalization;
					} 
					else
					{
						singleDocPersonalization = new SingleDocPersonalization();
						multiDocPersonalization.putSingleDocPersonalization(docID, singleDocPersonalization);
						pValues = singleDocPersonalization;
					}	
					
					for (VariableMappingInfo mappingInfo : mappingInfos) {
						// Every mapping of this profile value in this document receives a
						// ScopeData built from the same tValues instance, tagged with the value's
						// target type.
						pValues.putValues(mappingInfo, new ScopeData(tValues, profileValue.getTargetType()));
					}
				}				
			}
		}		
		}		
	}

	/**
	 * Builds profileID → documentID → list of (subreport, variable) mappings over the effective
	 * documents only. E.g. profile 7 mapped to variable Region in documents 100 and 200 gives {7:
	 * {100: [Region], 200: [Region]}}. Returns an empty map when the publication has no document
	 * profile targets.
	 */
	private Map<Integer, Map<Integer, List<VariableMappingInfo>>> buildProfileTargetsMap() throws SDKException
	{
		Map<Integer, Map<Integer, List<VariableMappingInfo>>> profileTargets = new HashMap<Integer, Map<Integer, List<VariableMappingInfo>>>();
		
		IPublicationDocumentProfileTargets docProfileTargets = m_publication.getPublicationDocumentProfileTargets();
		
		if (docProfileTargets.size() < 1)
		{
			return profileTargets;
		}
		
		Iterator<Integer> docIter = m_effectiveDocuments.iterator();
		
		while(docIter.hasNext()) {
			Integer docId = docIter.next();
			
			IPublicationDocumentProfileTarget docTargets = docProfileTargets.getDocumentProfileTarget(docId);
			
			if (docTargets == null) {
				continue;
			}
		
			IPublicationDocumentVariableMappings varMappings = docTargets.getVariableMappings();
			Iterator<IPublicationDocumentVariableMapping> iter = varMappings.iterator();
			while(iter.hasNext()) {
				IPublicationDocumentVariableMapping docTarget = iter.next();
								
				if (docTarget == null) {
					continue;
				}
				
				final Integer profileID = new Integer(docTarget.getProfileID());
				String variableName = docTarget.getVariableName();
				final String subreportName = docTarget.getSubreportName();
				
				// A mapping without a variable name is dropped for the document kind tested below;
				// for other kinds the profile ID's text becomes the name, e.g. profile 7 gives
				// "7". m_documentKind is non-null here because this loop only runs when at least
				// one document was recorded.
				if (variableName == null || variableName.length() < 1) 
				{
					if (m_documentKind.equalsIgnoreCase("CrystalReport"))
					{
						continue;
					} 
					else
					{
						variableName = profileID.toString();
					}
				}
				
				Map<Integer, List<VariableMappingInfo>> docTargetMap = profileTargets.get(profileID);
				
				if(docTargetMap == null)
				{
					docTargetMap = new HashMap<Integer, List<VariableMappingInfo>>();
					
					profileTargets.put(profileID, docTargetMap);
				}
				
				List<VariableMappingInfo> targetList = docTargetMap.get(docId);
				
				if (targetList == null) 
				{
					targetList = new LinkedList<VariableMappingInfo>();
					docTargetMap.put(docId, targetList);
				}
				
				// Mappings are appended, so a profile mapped twice in one document yields two
				// entries in its list.
				targetList.add(new VariableMappingInfo(subreportName, variableName));
			}
		}
		
		return profileTargets;		
	}

	/**
	 * Splits the subscribers into chunks of 500 IDs for the IN clause; for each chunk it pages,
	 * 500 at a time, through the users that are either listed directly or are descendants through
	 * UserGroup-User, filters out excluded or already started users, applies the recipient limit,
	 * and groups the users by personalization into batches.
	 */
	private void findScopesForAllRecipients(Set<Integer> explicitSubscribers, long recipientsLimit) throws SDKException, PublishingException 
	{
		List<Integer> explicitSubscriberList = new ArrayList<Integer>(explicitSubscribers);
		
		// E.g. 1200 subscribers give the sublists [0,500), [500,1000) and [1000,1200), each
		// queried separately.
		final int MAX_INCLAUSE_SIZE = 500;
		
		//The value is a list of user ID's that all have the same key personalization value.
		Map<MultiDocPersonalization, List<Integer>> currentBatch = new HashMap<MultiDocPersonalization, List<Integer>>();
				
		int numCurrentRecipients = 0;
		long numTotalRecipients = 0;
		
		boolean maxRecipientsLimitReached = false;
		
		boolean hasRecipientsLimit = true;
    	if (recipientsLimit == ProfileResolver.NO_RECIPIENT_LIMIT)
    	{
    		hasRecipientsLimit = false;
    	}
		
		String firstRecipient = null;
    	String lastRecipient = null;
		
    	/**
    	 * Users that are already being processed by some burster and saved in the database
    	 * are excluded from the current batch.
    	 */
    	Set<Integer> alreadyStartedUsers = new HashSet<Integer>();
    	// Recipients already started by earlier processing count toward the limit: with 3 started
    	// and a limit of 5, only 2 more users are accepted.
    	alreadyStartedUsers.addAll(m_publication.getPublicationState().getStartedRecipients());
    	numTotalRecipients = alreadyStartedUsers.size();
    	
		for(int subListStart = 0; subListStart < explicitSubscriberList.size(); subListStart += MAX_INCLAUSE_SIZE)
		{
			int subListEnd = Math.min(subListStart + MAX_INCLAUSE_SIZE, explicitSubscriberList.size());
			List<Integer> explicitSubscriberSublist = explicitSubscriberList.subList(subListStart, subListEnd);
			
			String select = "SI_ID, SI_USERNAME, SI_USERFULLNAME, SI_EMAIL_ADDRESS, SI_OBTYPE, SI_USERGROUPS FROM CI_SYSTEMOBJECTS";
			
			// A user who is a member of groups in different chunks is returned more than once;
			// adding each accepted ID to alreadyStartedUsers makes the later copies fall out at
			// the filter below.
			WhereClause where = WhereClauseBuilder.and(
					WhereClauseBuilder.or(WhereClauseBuilder.in(PropertyIDs.SI_ID, explicitSubscriberSublist), 
							WhereClauseBuilder.descendants(WhereClauseBuilder.equals(PropertyIDs.SI_NAME, "UserGroup-User"),
									WhereClauseBuilder.in(PropertyIDs.SI_ID, explicitSubscriberSublist))),
									WhereClauseBuilder.equals(PropertyIDs.SI_KIND, "User"));
			
			// Query windows are 1-based and inclusive, so the first page requests rows 1 to 500
			// and the next 501 to 1000, until a page comes back empty.
			int from = 1;
			int queryPageSize = MAX_INCLAUSE_SIZE;
			List<IInfoObject> objs = m_infoStore.query(select, where, from, from + queryPageSize - 1);
			
			while(objs.size() > 0) {		
								
				List<IInfoObject> usersToProcess = new ArrayList<IInfoObject>();
				
				for(IInfoObject recipientUser : objs) {
					if (!m_redistributionHelper.getExcludedPrincipals().contains(new Integer(recipientUser.getID()))
							&& !alreadyStartedUsers.contains(recipientUser.getID())) 
					{
						// Once the limit has been hit, every further eligible user is logged as
						// over the limit and skipped, while paging carries on to the end.
						if (maxRecipientsLimitReached)
						{
							String recipientName = recipientUser.getTitle();
							// just in case
							if (recipientName == null) {
			    				recipientName = "";
			    			}
							m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.RECIPIENT_LIMIT_REACHED, new Object[] {recipientsLimit, recipientName, Integer.valueOf(recipientUser.getID())}));
							continue;
						}
						
						boolean processUser = true;
						if (hasRecipientsLimit)
						{
							// E.g. with a limit of 5 and 5 already counted, this user is the first
							// to be refused; the flag makes the check above handle all users that
							// follow.
							if (numTotalRecipients >= recipientsLimit)
							{
								String recipientName = recipientUser.getTitle();
								// just in case
				    			if (recipientName == null) {
				    				recipientName = "";
				    			}
								maxRecipientsLimitReached = true;
								m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.RECIPIENT_LIMIT_REACHED, new Object[] {recipientsLimit, recipientName, Integer.valueOf(recipientUser.getID())}));
								processUser = false;
							}
						}
						
						if (processUser)
						{
							numTotalRecipients++;
							alreadyStartedUsers.add(recipientUser.getID());
							usersToProcess.add(recipientUser);
						}						
					}
				}
				
				if (usersToProcess.size() > 0) {
					// The ancestor map is reloaded for each page of accepted users and must be in
					// place before findPersonalizationFor walks their groups.
					m_ancestorMap = getAncestors(usersToProcess);
				}
				
				for(int i = 0; i < usersToProcess.size(); i++) {
						
					IUser recipient = (IUser)usersToProcess.get(i);
					
					List<MultiDocPersonalization> returnPersonalizations = findPersonalizationFor(recipient);
					// True when every personalization of this user is already a key of the batch,
					// so adding the user adds no new keys.
					boolean canMerge = currentBatch.keySet().containsAll(returnPersonalizations);
					
					// In bursting mode 1 the number of distinct personalizations in a batch is
					// capped by the scope batch size, unless the user fits entirely into existing
					// keys.
					boolean tooManyScopes = (m_publication.getBurstingMode() == 1L &&
											currentBatch.size() >= m_publication.getScopeBatchSize() && !canMerge);
					
					// Batches are capped at m_maxRecipientsPerScopeBatch users; in bursting mode 2
					// the batch is flushed before every user after the first, so each batch holds
					// a single recipient.
					boolean tooManyRecipients = numCurrentRecipients >= m_maxRecipientsPerScopeBatch || 
												((m_publication.getBurstingMode() == 2L) && 
												 (numCurrentRecipients > 0));
					
                    // The flush happens before the current user is added, so that user starts the
                    // new batch; lastRecipient is not reset because it is overwritten for every
                    // user below.
                    if((tooManyRecipients || tooManyScopes) && currentBatch.size() > 0) {
                    	m_scopeBatchCreator.generateScopeBatch(currentBatch, firstRecipient, lastRecipient);
                    	currentBatch.clear();
                    	firstRecipient = null;
                    	numCurrentRecipients = 0;
                    }
                                        
                    // A user with several personalizations is listed under each of them, so one
                    // user can appear in several lists of the same batch.
                    for(MultiDocPersonalization personalization: returnPersonalizations) {
                    	
                    	List<Integer> recipientList = currentBatch.get(personalization);
              	
                    	if(recipientList == null) {
                    		recipientList = new ArrayList<Integer>();
                    		currentBatch.put(personalization, recipientList);
                    	}
                    	
                    	recipientList.add(Integer.valueOf(recipient.getID()));
                    }
                    
					// firstRecipient and lastRecipient are the titles of the first and last users
					// added in processing order and are passed with the batch.
					if(firstRecipient == null) {
						firstRecipient = recipient.getTitle();
					}
					
					lastRecipient = recipient.getTitle();
					
					numCurrentRecipients++;
				}
				from += queryPageSize;
				objs = m_infoStore.query(select, where, from, from + queryPageSize - 1);				
			}
		}
		
		// Records whether the limit was hit before the remaining partial batch is handed over
		// below.
		m_publication.getPublicationState().setReachedRecipientLimit(maxRecipientsLimitReached);

		//Persist all our remaining info
		if(currentBatch.size() > 0) 
			m_scopeBatchCreator.generateScopeBatch(currentBatch, firstRecipient, lastRecipient);
	}	
	
	/**
	 * Resolves the user's scopes per document, then pairs them up across documents: the k-th
	 * result takes the k-th scope of every document, and a document with fewer scopes keeps its
	 * last one. E.g. document A with {a1,a2} and B with {b1} gives {A:a1,B:b1} then {A:a2,B:b1}.
	 * Pairing follows the HashSet iteration order.
	 */
	private List<MultiDocPersonalization> findPersonalizationFor(IUser user) throws SDKException
	{
		
		Map<Integer, Iterator<SingleDocPersonalization>> perDocPersonalizationIterators = new HashMap<Integer, Iterator<SingleDocPersonalization>>();
		
		for (int documentID : m_effectiveDocuments) {
			Set<SingleDocPersonalization> personalizationForDoc = findPersonalizationFor(documentID, user, user.getGroups());
			
			//this user has to have a scope, even though most of the scopes are empty
			if(personalizationForDoc.size() == 0) {
				personalizationForDoc.add(new SingleDocPersonalization());
			}
			
			// When the profile resolution type is 1, the scopes of a document are first merged
			// into the largest non-conflicting combinations and subsets are then removed.
			if(m_publication.getProfileResolutionType() == 1) {
				personalizationForDoc = collapsePersonalizations(combinePersonalizations(personalizationForDoc));
			}
			
			perDocPersonalizationIterators.put(documentID, personalizationForDoc.iterator());
		}
		
		List<MultiDocPersonalization> multiDocPeronsalizations = new ArrayList<MultiDocPersonalization>(1);
		Map<Integer, SingleDocPersonalization> currentPerDocPersonalizations = new HashMap<Integer, SingleDocPersonalization>();
		
		//Iterate --- the usual algorithm that iterates over a group of iterators
		while(true) 
		{
			boolean hasMore = false;
			
			for (Integer docID : perDocPersonalizationIterators.keySet()) 
			{
				Iterator<SingleDocPersonalization> iterator = perDocPersonalizationIterators.get(docID);
				
				if (iterator.hasNext()) 
				{
					SingleDocPersonalization nextScope = iterator.next();
					currentPerDocPersonalizations.put(docID, nextScope);
					hasMore = true;
				}
			}
			
			if (!hasMore) 
			{
				if (multiDocPeronsalizations.isEmpty()) 
				{
					// Only reached with no effective documents, so the user still gets one empty
					// personalization.
					multiDocPeronsalizations.add(new MultiDocPersonalization());
				}
				
				return multiDocPeronsalizations;
			}
			
			//put current info back into the main map
			MultiDocPersonalization multiDocPersonalization = new MultiDocPersonalization();
			for (Integer docID : currentPerDocPersonalizations.keySet()) 
			{
				SingleDocPersonalization personalization = currentPerDocPersonalizations.get(docID);
				// A copy is made so that placeholder replacement never alters the instances stored
				// in m_docProfileValues or in the group cache.
				personalization = personalization.copy();
				
				//Place holder value replacement
				replacePlaceHolderValue(personalization, user);
				
				multiDocPersonalization.putSingleDocPersonalization(docID, personalization);
			}
			
			multiDocPeronsalizations.add(multiDocPersonalization);
		}
	}
	
	/**
	 * Resolves a group by checking the cache first and otherwise recursing up through its parent
	 * groups, caching the result under the group and document.
	 */
	private Set<SingleDocPersonalization> findPersonalizationsFor(int documentID, IUserGroup group) throws SDKException
	{
		//the scopes for the parents must be found first
		Set<SingleDocPersonalization> personalizations = fetchCachedResult(documentID, group.getID());
		
		if(personalizations == null)
		{
			personalizations = findPersonalizationFor(documentID, group, group.getParentGroups());
			cacheResult(documentID, group.getID(), personalizations);
		}
		
		return personalizations;
	}
	
	/**
	 * E.g. group 42 and document 100 are stored under the key "42|100".
	 */
	private void cacheResult(int documentID, int principalID, Set<SingleDocPersonalization> personalization) {
		Map<String, Set<SingleDocPersonalization>> theCache = m_cacheRef.get();
		if(theCache == null) {
			theCache = new HashMap<String, Set<SingleDocPersonalization>>();
			m_cacheRef = new SoftReference<Map<String, Set<SingleDocPersonalization>>>(theCache);
		}
		
		theCache.put(String.valueOf(principalID) + "|" + documentID, personalization);
	}
	
	/**
	 * Null means either a miss or a cache already collected; callers recompute in both cases.
	 */
	private Set<SingleDocPersonalization> fetchCachedResult(int documentID, int principalID) {
		Map<String, Set<SingleDocPersonalization>> theCache = m_cacheRef.get();
		if(theCache != null) {
			return theCache.get(String.valueOf(principalID) + "|" + documentID);
		}
		return null;
	}
	
	/**
	 * Combines each inherited parent scope with the principal's own value: every parent scope is
	 * copied and then merged with the principal's value. With no inherited scopes the principal's
	 * own value is returned alone, and with neither the set is empty. The principal's own instance
	 * may be returned uncopied.
	 */
	private  Set<SingleDocPersonalization>  findPersonalizationFor(int documentID,
			IInfoObject principal, Set<Integer> parentGroupIDs) throws SDKException
	{
		final Set<SingleDocPersonalization> personalizations = new HashSet<SingleDocPersonalization>();
		final SingleDocPersonalization currentPersonalization;
		
		if(m_docProfileValues.get(new Integer(principal.getID())) != null)
		{
			currentPersonalization = m_docProfileValues.get(new Integer(principal.getID())).getSingleDocPersonalization(documentID);
		}
		else
			currentPersonalization = null;
		
		Set<SingleDocPersonalization> parentPersonalizations = new HashSet<SingleDocPersonalization>();
		
		for (int parentID : parentGroupIDs) {
			// A parent absent from m_ancestorMap, meaning it was not returned by the ancestor
			// query, is logged with the NO_VIEW_RIGHT_ON_GROUP code and contributes nothing.
			IUserGroup parent = m_ancestorMap.get(parentID);
			
			if(parent == null) {
				if(m_adminLog.isWarnEnabled()) {
					m_adminLog.warn(new LogContext(LogResourceCode.ProfileResolutionCodes.NO_VIEW_RIGHT_ON_GROUP, new Object[] {Integer.valueOf(parentID), principal.getTitle(), Integer.valueOf(principal.getID())}));
				}
				continue;
			}
			
			parentPersonalizations.addAll(findPersonalizationsFor(documentID, parent));
		}
		//if all the user's parents have scopes in the profile, then we must merge them.
		//if a user has more than one parent, then the groups must not conflict.
		if(parentPersonalizations.size() > 0) {			
			//Merge parent personalizations with (more important) current
			for(SingleDocPersonalization parentScope: parentPersonalizations) {
				SingleDocPersonalization mergedScope = parentScope.copy();
				if(currentPersonalization != null) {
					mergedScope.merge(currentPersonalization);
				}
				personalizations.add(mergedScope);
			}
		} else if(currentPersonalization != null) 
			personalizations.add(currentPersonalization);

		return personalizations;
	}
	
	/**
	 * Gets a mapping of all ancestors of all of the users in the objs parameter.
	 * NOTE: some of the ancestors may be above some of the users, but have no relation
	 * to other users in the List - but it doesn't matter in this case.
	 */
	private Map<Integer, IUserGroup> getAncestors(List<IInfoObject> objs) throws SDKException
	{
		// Fetches every group above the given users through the UserGroup-User relation, with one
		// lookup for the whole page rather than one per user.
		final String select = "SI_OBTYPE, SI_USERGROUPS FROM CI_SYSTEMOBJS";
		
		WhereClause where = WhereClauseBuilder.ancestors(WhereClauseBuilder.equals(PropertyIDs.SI_NAME, "UserGroup-User"), 
				WhereClauseBuilder.in(PropertyIDs.SI_ID, objs));
		
		final Map<Integer, IUserGroup> ancestorMap = new HashMap<Integer, IUserGroup>();
		
		for(IInfoObject infoObject: SDKHelper2.batchQuery(m_infoStore, select, where, SDKHelper.TOP_N.TENTHOUSAND)) {
			IUserGroup ancestor = (IUserGroup)infoObject;		
			
			// Keyed by group ID so findPersonalizationFor can look parents up from the IDs
			// returned by getGroups and getParentGroups.
			ancestorMap.put(new Integer(ancestor.getID()), ancestor);			
		}
		
		return ancestorMap;
	}
	

    /**
     * Collects the values used for placeholder replacement; a full name or e-mail address whose
     * getter throws becomes null.
     */
    private DistributionUserInfo buildCurrentPrincipalInfo(IUser userObj)
    {
        String userName = userObj.getTitle();
        String userFullName;
        
        try {
        	userFullName = userObj.getFullName();
        } catch (SDKException sdkExp) {
        	// If the fullName property is not set, the getter throws an exception
        	userFullName = null;
        }
        
        String userEMail;
        
        try {
        	userEMail = userObj.getEmailAddress();
        } catch (SDKException sdkExp) {
        	// If the emailAddress property is not set, the getter throws an exception
        	userEMail = null;
        }
        
        return new DistributionUserInfo(userName, userEMail, userFullName, userObj.getID());
    }
    
    /**
     * Replaces each entry in the personalization's own value map with a copy whose values have the
     * placeholders substituted; entries with a null ScopeData are left as they are.
     */
    private void replacePlaceHolderValue(SingleDocPersonalization personalization, IUser user) throws SDKException {
    	Map<VariableMappingInfo, ScopeData> profileValues = personalization.getValues();
    	
    	for (VariableMappingInfo key : profileValues.keySet()) {
			ScopeData scopeData = profileValues.get(key);
			ScopeData newScopeData = replaceScopeDataValue(scopeData, user);
			if (newScopeData != null)
			{
				profileValues.put(key, newScopeData);
			}
		}
	}
    
    private ScopeData replaceScopeDataValue(ScopeData other, IUser user) throws SDKException 
    {
    	// A null ScopeData is passed back unchanged, and replacePlaceHolderValue then leaves the
    	// entry alone.
    	if(other == null) 
    	{
    		return other;    		
		}
    	
    	return new ScopeData(getReplacedValues(other.getScopeValues(), user), other.getScopeValueType());
    }
    
    /**
     * With a null replacement the text is returned untouched, so the placeholder stays literally
     * in the value. LITERAL makes the % and . in the token match as plain characters; e.g.
     * "%user.si_name%" with "bob" becomes "bob".
     */
    private static String caseInsensitiveReplaceAll(String str, String patternStr, String replacement) { 
    	if(replacement == null) 
    	{
    		return str;
    	}
    	
    	// the replacement is quoted because $ and \ are group references in java regular expressions
    	Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE | Pattern.LITERAL); 
    	Matcher matcher = pattern.matcher(str);    	
    	return matcher.replaceAll(Matcher.quoteReplacement(replacement));
	}
    
    // Replaces the user name, full name and e-mail address placeholders with the user's values
    private Set<String> getReplacedValues(Set<String> scopeValues, IUser user) throws SDKException 
    {
    	// A null value set is passed through as null; otherwise a new set is built and the input
    	// is left unchanged.
    	if (scopeValues == null) 
    	{
    		return null;
    	}
    	
		Set<String> retSet = new HashSet<String>();

		DistributionUserInfo userInfo = buildCurrentPrincipalInfo(user);
		for (String value : scopeValues) 
		{
			// Null values become NULL_EXPRESSION when null profile values show all data, and are
			// dropped otherwise.
			if (value == null) 
			{
				if (m_publication.isShowAllDataForNullProfileValues())
				{
						value = NULL_EXPRESSION;
				} else 
				{
					continue;
				}
			} else 
			{

                // replace the user name expression
				String userName = userInfo.getUserName();
				// The user name comes from getTitle; if it is null the token stays in the value
				// unchanged.
				value = caseInsensitiveReplaceAll(value, USERNAME_EXPRESSION, userName);
                
				String userFullName = userInfo.getUserFullName();
                if (userFullName == null && m_publication.isShowAllDataForNullProfileValues())
                {
                	userFullName = NULL_EXPRESSION;
                }
                // replace the user full name expression
                value = caseInsensitiveReplaceAll(value, USERFULLNAME_EXPRESSION, userFullName);
    			// replace the user e-mail address expression
    			String emailAddr = userInfo.getUserEmailAddress();
                if (emailAddr == null && m_publication.isShowAllDataForNullProfileValues())
                {
                	emailAddr = NULL_EXPRESSION;
                }
                value = caseInsensitiveReplaceAll(value, USEREMAILADDR_EXPRESSION, emailAddr);
            }

			// Because the result is a set, values that become equal after substitution collapse
			// into one, e.g. "%USER.SI_NAME%" and "bob" for user bob.
			retSet.add(value);
		}
		return retSet;
	}    
	
	/**
	 * Take a group of non-combinable personalization sets, and combine them into the largest set possible
	 * with no conflicts
	 */
	private Set<SingleDocPersonalization> combinePersonalizations(Set<SingleDocPersonalization> personalizations) throws SDKException
	{
		// For each input scope, every scope already collected that it does not conflict with is
		// copied and merged with it, and the scope itself is then added. E.g. inputs {x=1}, {y=2},
		// {x=3}, where {x=3} conflicts only with scopes holding x=1, give {x=1}, {x=1,y=2}, {y=2},
		// {y=2,x=3} and {x=3}. New merges go through addQueue because r cannot be changed while it
		// is being iterated.
		final Set<SingleDocPersonalization> r = new HashSet<SingleDocPersonalization>();
		final LinkedList<SingleDocPersonalization> addQueue = new LinkedList<SingleDocPersonalization>();
		for(SingleDocPersonalization si: personalizations) {
			for(SingleDocPersonalization sj: r) {
				if(!si.conflicts(sj)) {
					SingleDocPersonalization merged = sj.copy();
					merged.merge(si);
					addQueue.add(merged);
				}
			}
			
			for(int i = 0; i < addQueue.size(); i++) {
				SingleDocPersonalization merged = addQueue.get(i);
				r.add(merged);
			}
			if(addQueue.size() > 0)
				addQueue.clear();
			
			r.add(si);
		}
		return r;		
	}
	
	/**
	 * Take the set of personalizations and throw out all of the ones that are a subset of
	 * another personaization.
	 */
	private Set<SingleDocPersonalization> collapsePersonalizations(Set<SingleDocPersonalization> personalizations) {
		// Keeps a scope only if no other scope object contains all of its entries; continuing the
		// example above leaves {x=1,y=2} and {y=2,x=3}. An empty scope is dropped whenever any
		// other scope exists, since its empty entry set is contained in every set.
		final Set<SingleDocPersonalization> r = new HashSet<SingleDocPersonalization>();
		
		for(SingleDocPersonalization si: personalizations) {
			boolean superSetFound = false;
			
			for(Iterator<SingleDocPersonalization> j = personalizations.iterator(); j.hasNext() && !superSetFound; ) {
				SingleDocPersonalization sj = j.next();
				if(si != sj) {
					//the only way for sj to be a superset of si is if all of si's elements are in sj
					if(sj.getValues().entrySet().containsAll(si.getValues().entrySet()))
						superSetFound = true;
				}
			}
			
			if(!superSetFound)
				r.add(si);
		}
		
		return r;
	}
}
