/*
 * Walks a query result page by page, holding one page in memory and fetching the next only once
 * the current one is used up; each page comes from SDKHelper2.queryNextBatchOfObjects, which
 * resumes after the last ID of the previous page.
 */
package com.torvevia.publisher.common;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Iterator;
import java.util.List;

public class InfoObjectIterator implements Iterator<IInfoObject>
{    
	private static ILogger LOG = LoggerManager.getLogger(InfoObjectIterator.class);
	/**
	 * Current page, also passed back as the previous page so the next query starts after its last
	 * object.
	 */
	List<IInfoObject> m_infoObjectBatch = null;
	Iterator<IInfoObject> m_batchIterator = null;
	
	IAdaptableInfoStore	m_infoStore = null;
	String m_select = null;
	WhereClause m_where = null;
	int m_batchSize = 0;
	String m_logDescription = "";
	
	public InfoObjectIterator(IAdaptableInfoStore infoStore, String select, WhereClause where, int batchSize, String logDescription) throws SDKException
	{
		m_infoStore = infoStore;
		m_select = select;
		m_where = where;
		m_batchSize = batchSize;
		m_logDescription = logDescription;
		
		// The first page is fetched eagerly, so a failing first query throws SDKException from the
		// constructor rather than from hasNext.
		fetchNextBatch();		
	}
	
	private void fetchNextBatch() throws SDKException
	{
		m_infoObjectBatch = SDKHelper2.queryNextBatchOfObjects(m_infoStore, m_select, m_where, m_infoObjectBatch, m_batchSize);
		
		if (LOG.isDebugEnabled())
			LOG.debug("Result set size for " + m_logDescription + ": " + m_infoObjectBatch.size());
		
		m_batchIterator = m_infoObjectBatch.iterator();		
	}
	
	private void fetchNextBatchIfNecessary()
	{
		// With batch size 100, a page of 37 ends the walk without another query, while a full page
		// of 100 forces one more query, which may come back empty.
		if (m_batchIterator.hasNext() == false)
		{
			// if the last batch was empty or less than the fetch size then we must be at the
			// end of the result set so we don't need to try to fetch anything new.
			if (m_infoObjectBatch.isEmpty() || m_infoObjectBatch.size() < m_batchSize)
				return;		
			
			// Iterator methods cannot throw checked exceptions, so SDKException is wrapped in
			// RuntimeException.
			try	{ fetchNextBatch(); }
			catch (SDKException e) { throw new RuntimeException(e); }
		}
	}
	
	public boolean hasNext() {
		fetchNextBatchIfNecessary();
		
		return m_batchIterator.hasNext();
	}

	public IInfoObject next() {
		fetchNextBatchIfNecessary();
						
		return m_batchIterator.next();		
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}		
}
