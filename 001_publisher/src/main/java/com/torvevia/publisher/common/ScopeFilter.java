/*
 * Filter for one scope: ContextHelper creates it with a 1-based scope index and sets its root
 * FilterClause tree, the processor may attach its own data, and the scope's user infos are looked
 * up through the shared ScopeFilterHelper on demand.
 */
package com.torvevia.publisher.common;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.crystaldecisions.sdk.exception.SDKException;

import java.util.List;

public class ScopeFilter 
	implements IScopeFilter
{
	private static final ILogger LOG = LoggerManager.getLogger(ScopeFilter.class);
	FilterClause m_rootClause = null;
	/**
	 * Opaque slot for the consumer, never read by this class itself.
	 */
	Object m_processorData = null;
	int m_scopeID = -1;
	ScopeFilterHelper m_scopeFilterHelper = null;

	public void setRootClause(FilterClause rootClause)
	{
		m_rootClause = rootClause;
	}
	
	public ScopeFilter(int scopeID, ScopeFilterHelper helper)
	{
		m_scopeID = scopeID;
		m_scopeFilterHelper = helper;
	}
	
	/* (non-Javadoc)
	 * @see com.torvevia.publisher.common.IScopeFilter#getProcessorData()
	 */
	public Object getProcessorData() {
		return m_processorData;
	} //getProcessorData


	/* (non-Javadoc)
	 * @see com.torvevia.publisher.common.IScopeFilter#getRootClause()
	 */
	public IFilterClause getRootClause() {
		return m_rootClause;
	} //getRootClause

	/* (non-Javadoc)
	 * @see com.torvevia.publisher.common.IScopeFilter#getScopeID()
	 */
	public int getScopeID() {
		return m_scopeID;
	} //getScopeID

	/* (non-Javadoc)
	 * @see com.torvevia.publisher.common.IScopeFilter#getScopeUserInfos()
	 */
	public List getScopeUserInfos() {		
		// Queried again on every call with nothing cached; an SDKException is logged and turned
		// into a null result, so callers must handle null.
		try
		{
			return m_scopeFilterHelper.getScopeUserInfos(m_scopeID);
		}

		catch (SDKException sdke)
		{
			LOG.error(sdke.toString());
			return null;
		}
	} //getScopeUserInfos
	
	/* (non-Javadoc)
	 * @see com.torvevia.publisher.common.IScopeFilter#setProcessorData(java.lang.Object)
	 */
	public void setProcessorData(Object data) {
		m_processorData = data;
	} //setProcessorData

} //ScopeFilter
