package com.torvevia.publisher.common;

import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClauseBuilder;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Iterator;
import java.util.List;

/**
 * Runs paged queries ordered by ascending SI_ID: batchQuery wraps an InfoObjectIterator as an
 * Iterable, and queryNextBatchOfObjects fetches each page by asking only for IDs above the last
 * one seen.
 */
public class SDKHelper2
{
	public static Iterable<IInfoObject> batchQuery(IAdaptableInfoStore infoStore, String select, WhereClause where, int batchSize) throws SDKException
	{
		return batchQuery(infoStore, select, where, batchSize, "");
	}
	
	public static Iterable<IInfoObject> batchQuery(IAdaptableInfoStore infoStore, String select, WhereClause where, int batchSize, String logDescription) throws SDKException
	{
		final InfoObjectIterator iterator = new InfoObjectIterator(infoStore, select, where, batchSize, logDescription);
		
		// Every call to iterator() returns the same instance, so the result can be walked only
		// once, for example by a single for-each loop.
		return new Iterable<IInfoObject>() {
			public Iterator<IInfoObject> iterator() {
				return iterator;
			}			
		};

	}
	
	public static List<IInfoObject> queryNextBatchOfObjects(IAdaptableInfoStore infoStore, String select, WhereClause where, List<IInfoObject> lastBatch, int topN) throws SDKException 
	{	
		// A page size of 0 falls back to SDKHelper.TOP_N.THOUSAND.
		if (topN == 0)
			topN = SDKHelper.TOP_N.THOUSAND;	
		
		// An empty lastBatch throws IndexOutOfBoundsException; the iterator stops before calling
		// this with an empty batch.
		int lastID = lastBatch == null ? 0 : lastBatch.get(lastBatch.size() - 1).getID();
		
		where = WhereClauseBuilder.and(where, WhereClauseBuilder.greaterThan(PropertyIDs.SI_ID, lastID));
		
		// Ascending SI_ID order makes the last element the highest ID, so a lastBatch ending at ID
		// 1500 adds SI_ID > 1500 and returns up to topN objects after it.
		return infoStore.query(select, where, topN, new IAdaptableInfoStore.OrderBy(PropertyIDs.SI_ID, IAdaptableInfoStore.OrderBy.Direction.ASC));
	}
}
