/*
 * Adapts an IInfoStore to IAdaptableInfoStore by building query text from a select list, a
 * WhereClause rendered by WhereClauseBuilder and an optional sort, then running it, or by
 * committing, creating and copying objects through the SDK. Two stores are held. Calls that pass a
 * true server-session flag use the second store, and all others use the first. The one-argument
 * constructor makes both the same store, so the flags then change nothing.
 */
package com.torvevia.publisher.common.adaptableinfostore;

import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClauseBuilder;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Collection;
import java.util.List;

public class InfoStoreAdaptor implements IAdaptableInfoStore {
    
    private final IInfoStore m_infoStore;
    private final IInfoStore m_serverInfoStore;
    
    public InfoStoreAdaptor(IInfoStore infoStore, IInfoStore serverInfoStore) {
        m_infoStore = infoStore;
        m_serverInfoStore = serverInfoStore;
    }
    
    public InfoStoreAdaptor(IInfoStore infoStore) {
        this(infoStore, infoStore);
    }

    public List<IInfoObject> query(String selectList, WhereClause whereClause, int topN, OrderBy orderBy) throws SDKException {
        return query(selectList, whereClause, topN, orderBy, false);
    }
    
    public List<IInfoObject> query(String selectList, WhereClause whereClause, int topN, OrderBy orderBy, boolean tryServerSessionQuery) throws SDKException {
        
        // With topN 50, select list SI_ID from CI_INFOOBJECTS and a DESC order, the text becomes
        // select top 50 SI_ID from CI_INFOOBJECTS where <rendered clause> order by <property name>
        // DESC. The select list is placed right after top N, so it supplies the columns and the
        // from part.
        StringBuilder query = new StringBuilder();
        
        query.append("select top ");
        query.append(topN);
        query.append(" ");
        query.append(selectList);
        
        query.append(" where ");
        query.append(WhereClauseBuilder.convertToString(whereClause));
        
        // An order with no property leaves the query unsorted.
        if(orderBy != null && orderBy.property != null) {       
            query.append(" order by ");
            // Converts the numeric property ID to its query name; the direction prints as ASC or
            // DESC.
            query.append(PropertyIDs.idToName(orderBy.property));
            query.append(" ");
            query.append(orderBy.direction.toString());
        }
        
        IInfoStore infoStore = (tryServerSessionQuery ? m_serverInfoStore : m_infoStore );
        
        return infoStore.query(query.toString());
    }
    
    
    public List<IInfoObject> query(String selectList, WhereClause whereClause, int from, int to) throws SDKException {
        StringBuilder query = new StringBuilder();
        
        // With from 1 and to 100 this yields select top 1-100. No order by is added, and this form
        // always runs on the first store.
        query.append("select top ");
        query.append(from);
        query.append("-");
        query.append(to);
        query.append(" ");
        query.append(selectList);
        
        query.append(" where ");
        query.append(WhereClauseBuilder.convertToString(whereClause));
        
        return m_infoStore.query(query.toString());
    }
    
    public void commit(Collection<? extends IInfoObject> infoObjects, boolean atomic) throws SDKException  {
        commit(infoObjects, atomic, false);
    }

    public void commit(Collection<? extends IInfoObject> infoObjects, boolean atomic, boolean tryServerSessionCommit) throws SDKException  {
        IInfoStore infoStore = (tryServerSessionCommit ? m_serverInfoStore : m_infoStore );
        
        // The objects are gathered into a fresh collection of the same store that commits them,
        // and the atomic flag is passed through unchanged.
        IInfoObjects commitCollection = infoStore.newInfoObjectCollection();

        commitCollection.addAll(infoObjects);
        infoStore.commit(commitCollection, atomic);
    }
    
    public IInfoObject create(String kind) throws SDKException  {
        // The new object is added to a fresh, otherwise empty collection of the first store, and
        // nothing here commits it.
        return m_infoStore.newInfoObjectCollection().add(kind);
    }
    
    @Override
    public IInfoObject copy(IInfoObject objectToCopy, int copyMode) throws SDKException {
        return copy(objectToCopy, copyMode, false);
    }
    
    @Override
    public IInfoObject copy(IInfoObject objectToCopy, int copyMode, boolean tryCopyWithServerSession ) throws SDKException {
        
        IInfoObject finalObjectToCopy = objectToCopy;
        
        if(tryCopyWithServerSession) {
            // With the flag set, the object is first copied through the server store with mode 0.
            // That copy, not the original, is then copied again in the first store with the
            // caller's mode.
            finalObjectToCopy = m_serverInfoStore.newInfoObjectCollection().copy(objectToCopy, 0);
        } 

        return m_infoStore.newInfoObjectCollection().copy(finalObjectToCopy, copyMode);
    }
}
