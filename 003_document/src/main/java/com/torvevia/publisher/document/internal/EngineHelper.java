/*
 * Resolves the distribution recipients and output formats of a publication's scopes for the
 * processor engine, reading them from the plugin object cast to IProcessingPublicationInfo. The
 * first uncached call to getScopeUserInfos queries the info store once for the users who are
 * principals of any scope that generates artifacts, and caches them by user ID. Each scope's list
 * then joins that scope's dynamic recipients with the matching cached users, and is itself cached
 * by scope ID, so later calls for the same scope do no further SDK work.
 */
package com.torvevia.publisher.document.internal;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.document.DistributionUserInfo;
import com.torvevia.publisher.document.PublicationArtifactProcessorEngine;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopePrincipals;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EngineHelper
{
  /**
   * Logger, shared with the processor engine.
   */
  private final static ILogger LOG = 
                          LoggerManager.getLogger(PublicationArtifactProcessorEngine.class);

  /**
   * User ID to user details, filled only by getBOEPrincipalNames and afterwards only read by
   * getScopeUserInfos.
   */
  private Map<Integer, DistributionUserInfo> m_scopeBatchBOEUsers = new HashMap<Integer, DistributionUserInfo>();

  private IInfoObject m_plugin = null;
  private IInfoStore m_infoStore = null;

  /**
   * Set only after getBOEPrincipalNames returns normally, so if its query throws, the next
   * uncached call runs the fetch again.
   */
  private boolean m_BOEUsersFetched = false;
  
  /**
   * Scope ID to the finished user list; the same list object is returned on every later call for
   * that scope, so changes a caller makes to it are seen by later callers.
   */
  private Map<Integer, List<DistributionUserInfo>> m_scopeIDtoUsers = 
    new HashMap<Integer, List<DistributionUserInfo>>();
  
  public EngineHelper(IInfoStore infoStore, IInfoObject plugin) {
    m_plugin = plugin;
    m_infoStore = infoStore;
  }
  
  /**
   * Every scope gets the same format infos, read from the publication object; scopeID does not
   * change the result.
   */
  public IFormatInfos getScopeFormatInfos(int scopeID) {
    return ((IProcessingPublicationInfo)m_plugin).getFormatInfos();
  }
  
  public List<DistributionUserInfo> getScopeUserInfos(int scopeID) 
                                                            throws SDKException 
  {
    // A cache hit returns before any SDK access, even for a scope whose cached list is empty.
    List<DistributionUserInfo> userInfos = m_scopeIDtoUsers.get(scopeID);
    
    if (userInfos != null)
      return userInfos;
    
    if (!m_BOEUsersFetched) 
    {
      getBOEPrincipalNames(m_infoStore, 
          ((IProcessingPublicationInfo)m_plugin).getScopeBatchScopes());
      m_BOEUsersFetched = true;
    }
    
    // Scope IDs are one-based here: scopeID 1 reads the scope at index 0.
    IScopeBatchScope scopeBatchScope = 
      ((IProcessingPublicationInfo)m_plugin).getScopeBatchScopes().getScope(scopeID - 1);
    userInfos = new ArrayList<DistributionUserInfo>();
    
    IDynamicRecipientInfos recipients = scopeBatchScope.getDynamicRecipientInfos(); 
    
    if (recipients != null)
    {
      for (int i = 0; i < recipients.size(); i++)
      {
        IDynamicRecipientInfo recipient = recipients.getProfileValue(i);
        DistributionUserInfo newInfo =
          new DistributionUserInfo(recipient.getIdentifyName(),
                              recipient.getRecipientEmail(),
                              recipient.getRecipientFullName(),
                              recipient.getEnterpriseUserID());
        userInfos.add(newInfo);
      }
    }
    
    // Principals whose IDs are not in the user map, such as those of scopes that do not generate
    // artifacts or IDs the query returned no object for, are left out.
    IScopePrincipals principals = scopeBatchScope.getPrincipals();
    
    if (principals != null)
    {
      int numPrincipals = principals.size();
      
      for (int j = 0; j < numPrincipals; j++)
      {
        int id = principals.getPrincipalID(j);
        DistributionUserInfo newinfo  = m_scopeBatchBOEUsers.get(id); 
        if (newinfo != null)
        userInfos.add(newinfo);
      }
    }
    
    m_scopeIDtoUsers.put(scopeID, userInfos);
    
    return userInfos;
  }

 /**
   * Queries the BOE users of all scopes that generate artifacts, in batches,
   * and caches them by user ID.
   */
  private void getBOEPrincipalNames(IInfoStore infoStore, IScopeBatchScopes scopes)
      throws SDKException
  {
    final int MAXUSERNUMBERINAQUERY = 10000;

    // With no scopes nothing is cached, so the principal lookups in getScopeUserInfos find no
    // users.
    if (scopes == null || scopes.size() <= 0)
      return;

    // Create a map of the recipients information with the key = recipient's ID
    //
    for (int scopeCount = 0; scopeCount < scopes.size(); scopeCount++)
    {
      IScopeBatchScope scopeBatchScope = scopes.getScope(scopeCount);
      if (!scopeBatchScope.isGenerateArtifacts()) continue;
      IScopePrincipals principals = scopeBatchScope.getPrincipals();
      if (principals == null || principals.size() <= 0)
      {
        if (LOG.isInfoEnabled()) LOG.info("Could not find any BOE recipients in the scope.");
        
        continue;
      }

      // Split the principals into batches of at most MAXUSERNUMBERINAQUERY
      // IDs per query.
      //
      int principalsCount = principals.size();

      // compute number of batches
      //
      int numberOfBatch = principalsCount / MAXUSERNUMBERINAQUERY;

      // Rounds up for a partial last batch: 25000 principals give 2 full batches plus one, so 3
      // queries covering indexes 0-9999, 10000-19999 and 20000-24999.
      if (principalsCount % MAXUSERNUMBERINAQUERY > 0) numberOfBatch++;

      for (int i = 0; i < numberOfBatch; i++)
      {
        StringBuffer whereBuffer = new StringBuffer(" WHERE SI_ID in (");

        int jStart = i * MAXUSERNUMBERINAQUERY;
        int jEnd = (i + 1) * MAXUSERNUMBERINAQUERY;

        // Clips the last batch to the principal count, which gives the 20000-24999 range in the
        // example above.
        if (jEnd >= principalsCount)
          jEnd = principalsCount;

        for (int j = jStart; j < jEnd; ++j)
        {
          // IDs are comma-joined with no leading comma, giving a clause such as WHERE SI_ID in
          // (12,34,56).
          if (j == jStart)
            whereBuffer.append(principals.getPrincipalID(j));
          else
            whereBuffer.append("," + principals.getPrincipalID(j));
        }
        whereBuffer.append(")");

        StringBuffer sbQuery = new StringBuffer(
                                                 "select SI_ID, SI_EMAIL_ADDRESS, SI_USERFULLNAME, SI_NAME from CI_SYSTEMOBJECTS ");
        sbQuery.append(whereBuffer);
        sbQuery.append(" order by SI_ID");

        if (LOG.isDebugEnabled())
          LOG.debug("Query for getting principal information: " + sbQuery.toString());

        // obtain the user information
        IInfoObjects userObjs = infoStore.query(sbQuery.toString());

        for (int j = 0; j < userObjs.size(); j++)
        {
          IUser user = (IUser) userObjs.get(j);

          String fullName, emailAddress;
          // A user without a full name or email property gets null for that field, and the rest of
          // the batch is still processed.
          try
          {
            fullName = user.getFullName();
          }
          catch (SDKException.PropertyNotFound pNotFound)
          {
            fullName = null;
          }
          try
          {
            emailAddress = user.getEmailAddress();
          }
          catch (SDKException.PropertyNotFound pNotFound)
          {
            emailAddress = null;
          }

          // Keyed by user ID, so a user who is a principal of several scopes is stored once, with
          // the details fetched last; the user's title is used as the name.
          m_scopeBatchBOEUsers.put(user.getID(),
              new DistributionUserInfo(user.getTitle(), emailAddress, fullName,
                  user.getID()));
        }
      }
    }
  }
}
