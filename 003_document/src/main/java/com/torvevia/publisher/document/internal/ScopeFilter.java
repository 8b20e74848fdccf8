/*
 * Describes one scope's filtering: its scope ID, a tree of filter clauses rooted at a
 * FilterClause, and a data object a processor may attach. User and format lookups are passed to
 * the EngineHelper with this scope ID. Repeated user lookups for the same scope therefore reuse
 * that helper's cached list.
 */
package com.torvevia.publisher.document.internal;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.document.DistributionUserInfo;
import com.torvevia.publisher.document.IFilterClause;
import com.torvevia.publisher.document.IScopeFilter;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfos;

import java.util.List;

public class ScopeFilter implements IScopeFilter
{
  private static final ILogger LOG =
     LoggerManager.getLogger(ScopeFilter.class);

  FilterClause  m_rootClause = null;
  Object        m_processorData = null;
  /**
   * Passed unchanged to EngineHelper, which treats it as one-based.
   */
  int           m_scopeID = -1;
  
  EngineHelper  m_engineHelper = null;
  
  public ScopeFilter(int scopeID, EngineHelper helper)
  {
    m_scopeID = scopeID;
    m_engineHelper = helper;
  }
  
  public void setRootClause(FilterClause rootClause)
  {
    m_rootClause = rootClause;
  }
  
  public int getScopeID()
  {
    return m_scopeID;
  }
  
  public IFilterClause getRootClause()
  {
    return m_rootClause;
  }
  
  public Object getProcessorData()
  {
    return m_processorData;
  }
  
  public void setProcessorData(Object data)
  {
    m_processorData = data;
  }
  
  /**
   * Returns the users of this Scope, or null if they could not be retrieved.
   */
  public List<DistributionUserInfo> getScopeUserInfos()
  {
    try
    {
      // SDK failures are logged and turned into null, so callers must tell null (lookup failed)
      // apart from an empty list (no recipients).
      return m_engineHelper.getScopeUserInfos(m_scopeID);
    }
    catch (SDKException sdke)
    {
      LOG.error(sdke.toString());
      return null;
    }
  }

  /**
   * Returns the Format Information for a particular Scope.
   * 
   * @return   The format information for a particular Scope.
   */
  public IFormatInfos getScopeFormatInfos()
  {
    return m_engineHelper.getScopeFormatInfos(m_scopeID);
  }
}
