/*
 * Builds the recipient list for each scope of a scope batch. Dynamic recipients are taken straight
 * from the scope, followed by enterprise users whose title, full name and e-mail are looked up in
 * the info store. That lookup runs once, lazily, on the first uncached call to getScopeUserInfos,
 * and fills a map keyed by user ID that later calls read from. Each finished scope list is then
 * cached by scope ID. Both caches and the fetched flag belong to the instance, so one helper
 * serves one batch and its lists are shared across calls.
 */
package com.torvevia.publisher.common;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopePrincipals;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This Class is designed for filtering user names in the scope. 
 * 
 * IMPORTANT!!! This class is NOT thread safe!!! 
 */
public class ScopeFilterHelper
{

    private static final ILogger LOG = LoggerManager.getLogger(ScopeFilterHelper.class);
    // Map of the BOE users in the scope batch, keyed by user ID
    private Map<Integer,IScopeUserInfo>  m_scopeBatchBOEUsers = new HashMap<Integer,IScopeUserInfo>();
    /**
     * Read both when resolving a single scope and when fetching enterprise users for every scope
     * at once.
     */
    private IScopeBatchScopes             m_scopes = null;
    private IInfoStore                    m_infoStore = null;
    /**
     * Set only after the fetch returns normally, so a fetch that throws is retried on the next
     * call, on top of any users it had already stored.
     */
    private boolean                       m_BOEUsersFetched = false;
    // Map to keep the scope IDs and their corresponding scope UserInfo
    private Map<Integer,List>             m_scopeIDtoUsers = new HashMap<Integer,List>();
    
    public ScopeFilterHelper(IInfoStore infoStore,IScopeBatchScopes scopes)
    {
        m_infoStore = infoStore;
        m_scopes = scopes;
    }
    
    /**
     * Return list of ScopeUserInfo object for a scopeID which contains BOE and DynamicRecipient user.
     */
    public List getScopeUserInfos(int scopeID) throws SDKException {
        // A cache hit returns the very list built earlier, so a caller that changes it changes
        // what later calls for that scope return.
        List userInfos = m_scopeIDtoUsers.get(scopeID);
        if (userInfos != null)
            return userInfos;
        // Enterprise users of all scopes are fetched together the first time any scope misses the
        // cache, not scope by scope.
        if(!m_BOEUsersFetched){
            getBOEPrincipalNames(m_infoStore, m_scopes);
            m_BOEUsersFetched = true;
        }
        // Scope IDs are one-based while the batch is indexed from zero, so scope ID 1 reads index
        // 0.
        IScopeBatchScope scopeBatchScope = m_scopes.getScope(scopeID - 1);
        userInfos = new ArrayList();
        // Get DynamicRecipientUser
        IDynamicRecipientInfos recipients = scopeBatchScope.getDynamicRecipientInfos();
        if (recipients != null)
        {
			for (int i = 0; i < recipients.size(); i++)
			{
				IDynamicRecipientInfo recipient = recipients.getProfileValue(i);
				// Dynamic recipients have no enterprise user, so their ID is stored as 0, and the
				// identify name serves as user name.
				IScopeUserInfo newInfo = new ScopeUserInfo(recipient
						.getIdentifyName(), recipient.getRecipientEmail(),
						recipient.getRecipientFullName(), 0);
				userInfos.add(newInfo);
			}

        }
        // Get BOEUser
        IScopePrincipals principals = scopeBatchScope.getPrincipals();
        if (principals != null)
        {
    		int numPrincipals=principals.size();
    		for (int j = 0; j < numPrincipals; j++)
    		{
    			int id = principals.getPrincipalID(j);
    			// Only principals stored by the batch-wide fetch appear here; IDs from scopes that
    			// do not generate artifacts, or with no object returned by the query, are dropped
    			// silently.
    			IScopeUserInfo newinfo = m_scopeBatchBOEUsers.get(id);
    			if(newinfo !=null)
    				userInfos.add(newinfo);
    		}
        }
        // Cached even when empty, so a scope with no recipients is not rebuilt on the next call.
        m_scopeIDtoUsers.put(scopeID, userInfos);
        return userInfos;
    }
    
    /**
     * Fetches title, full name and e-mail address of the BOE principals
     * of every scope that generates artifacts.
     */
    private void getBOEPrincipalNames(IInfoStore infoStore, IScopeBatchScopes scopes) throws SDKException {
        // principals are queried in batches to keep each query small
        final int MAXUSERNUMBERINAQUERY = 10000;
        
        // A null or empty batch leaves the user map empty, so every scope then yields only its
        // dynamic recipients.
        if ((scopes != null) && (scopes.size() >0)) {
        	for (int scopeCount = 0; scopeCount < scopes.size(); scopeCount ++){
        		IScopeBatchScope scopeBatchScope = scopes.getScope(scopeCount);
				// Scopes that do not generate artifacts are not looked up, so their principals
				// never reach the map.
				if(scopeBatchScope.isGenerateArtifacts()) {
					
		            	IScopePrincipals principals = scopeBatchScope.getPrincipals();
		            	if ((principals != null) && (principals.size()>0)) {
		            		
		        			int principalsCount=principals.size();
		        			
		                    // The batch count is the principal count divided by the batch size,
		                    // rounded up: 25000 principals give 2 full batches plus 1 for the
		                    // remainder, so 3 queries cover indexes 0–9999, 10000–19999 and
		                    // 20000–24999.
		                    int numberOfBatch = principalsCount / MAXUSERNUMBERINAQUERY;
		                    if (principalsCount % MAXUSERNUMBERINAQUERY > 0) {
		                    	numberOfBatch ++;
		                    }
		                    
	                    	IUser user;
	                        String fullName;
	                        String emailAddress;
	                        
		                    for (int i = 0; i < numberOfBatch; i ++) {
		                    	StringBuffer whereBuffer = new StringBuffer(" WHERE SI_ID in (");
		                    	
		                    	int jStart=i*MAXUSERNUMBERINAQUERY;
		                    	int jEnd=(i+1)*MAXUSERNUMBERINAQUERY;
		                    	// Clamps the last batch to the principal count so the ID loop
		                    	// never reads past the end.
		                    	if (jEnd>=principalsCount) {
		                    		jEnd=principalsCount;
		                    	}
		                        for (int j = jStart; j < jEnd; j ++) {
		                        	// Only the first ID of a batch has no leading comma, giving
		                        	// text such as SI_ID in (12,15,20).
		                        	if (j==jStart) { 
		                        		whereBuffer.append(principals.getPrincipalID(j));
		                        	}
		                        	else {
		                        		whereBuffer.append( "," + principals.getPrincipalID(j));
		                        	}
		                        }  
		                        whereBuffer.append(")");
		                        
		                        StringBuffer sbQuery = new StringBuffer("select SI_ID, SI_EMAIL_ADDRESS, SI_USERFULLNAME, SI_NAME from CI_SYSTEMOBJECTS ");
		                        sbQuery.append(whereBuffer);
		                        sbQuery.append(" order by SI_ID");
		                        if (LOG.isDebugEnabled())
	                            {
		                            LOG.debug("Query for getting principal information: " + sbQuery.toString());
		                        }
		                        // Results are read as IUser objects. A principal that belongs to
		                        // several scopes is queried once per scope, and each time it
		                        // overwrites its map entry under the same ID.
		                        IInfoObjects userObjs = infoStore.query(sbQuery.toString());
		                        for (int j = 0; j < userObjs.size(); j ++) {
		                        	user = (IUser) userObjs.get(j);
		                            try {
		                                fullName = user.getFullName();
		                            }
		                            catch (SDKException.PropertyNotFound pNotFound) {
		                                // A missing full name or e-mail property becomes null
		                                // instead of failing the whole fetch.
		                                fullName = null;
		                            }
		                            try {
		                                emailAddress = user.getEmailAddress();
		                            }
		                            catch (SDKException.PropertyNotFound pNotFound) {
		                                emailAddress = null;
		                            }
	                                // The user's title becomes the user name, whereas dynamic
	                                // recipients use their identify name.
	                                IScopeUserInfo userInfo = new ScopeUserInfo(user.getTitle(), emailAddress, fullName, user.getID() );
	                                m_scopeBatchBOEUsers.put(user.getID(), userInfo);
	                            }
		                    }
          	             }
		            	else {
		            		if (LOG.isInfoEnabled()) {
		                        LOG.info("Could not find any BOE recipients in the scope.");
		                    }
          	             }
          	         }
		        }
          	    return;
			}
        }    	
  
}
