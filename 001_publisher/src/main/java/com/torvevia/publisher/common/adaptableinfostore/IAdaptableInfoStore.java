package com.torvevia.publisher.common.adaptableinfostore;

import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Collection;
import java.util.List;

/**
 * Builds and runs query strings and commits through one or two info store sessions, choosing the
 * server session when asked.
 */
public interface IAdaptableInfoStore {
    
    /**
     * Optional sort for the topN query; the property is a property ID that is turned into its name
     * when the query is built.
     */
    class OrderBy {
        /** Either a com.crystaldecisions.sdk.properties.internal.PropertyID or null */
        public final Integer property;
        /**
         * Written into the query as the enum name, ASC or DESC.
         */
        public final Direction direction;
        
        public enum Direction {
            ASC,
            DESC
        }
        
        public OrderBy(Integer property, Direction direction) {
            this.property = property;
            this.direction = direction;
        }
    }
    
    /**
     * Executes a info store query
     * 
     * @param selectList the select portion of the query
     * example: select di.DATA from CI_APPOBJECTS ca, CI_APPOBJECTS ca2, CI_INFOOBJECTS ca3, CONNECTIONTABLE cs, REPORTTABLE rs, DATATABLE di 
     * 
     * @param whereClause where portion of the query
     * example: 
     *           ( ( ca3.SI_ID = ca2.SI_PARENTID  AND ca.SI_ID = ca2.SI_PARENTID  AND cs.SI_ID = ca.SI_ID  AND ca.SI_ID = rs.SI_ID  AND rs.SI_ID = di.SI_ID  AND ca2.SI_CHILDREN IS NOT NULL  AND ca2.SI_RECURRING != 0  AND (di.SI_PAGENUMBER IS NULL OR di.SI_PAGENUMBER = 0)  AND ca.SI_ID IS NOT NULL  AND cs.SI_SERVER NOT LIKE '%://%'  AND ca3.SI_FILES IS NOT NULL  AND (ca2.SI_ENDTIME IS NULL OR ca2.SI_ENDTIME <= '2014-02-06 11:02:37.647 GMT')  AND ( ca2.SI_ID != -11 ) ) )
     * 
     * @param topN the maximum number of results to return eg. {@code select top #{topN} ...}
     * 
     * @param orderBy the order by portion of the query
     * 
     * @see #query(String, WhereClause, int, int)
     * @return the resulting list of IInfoObject
     */
    List<IInfoObject> query(String selectList, WhereClause whereClause, int topN, OrderBy orderBy) throws SDKException;
    
    
    /**
     * Same as the four-argument query; when tryServerSessionQuery is true the query runs against
     * the server session instead of the regular one.
     */
    List<IInfoObject> query(String selectList, WhereClause whereClause, int topN, OrderBy orderBy, boolean tryServerSessionQuery) throws SDKException;
    
    /**
     * Executes a info store query
     * 
     * @param selectList the select portion of the query
     * example: select di.DATA from CI_APPOBJECTS ca, CI_APPOBJECTS ca2, CI_INFOOBJECTS ca3, CONNECTIONTABLE cs, REPORTTABLE rs, DATATABLE di 
     * 
     * @param whereClause where portion of the query
     * example: 
     *           ( ( ca3.SI_ID = ca2.SI_PARENTID  AND ca.SI_ID = ca2.SI_PARENTID  AND cs.SI_ID = ca.SI_ID  AND ca.SI_ID = rs.SI_ID  AND rs.SI_ID = di.SI_ID  AND ca2.SI_CHILDREN IS NOT NULL  AND ca2.SI_RECURRING != 0  AND (di.SI_PAGENUMBER IS NULL OR di.SI_PAGENUMBER = 0)  AND ca.SI_ID IS NOT NULL  AND cs.SI_SERVER NOT LIKE '%://%'  AND ca3.SI_FILES IS NOT NULL  AND (ca2.SI_ENDTIME IS NULL OR ca2.SI_ENDTIME <= '2014-02-06 11:02:37.647 GMT')  AND ( ca2.SI_ID != -11 ) ) )
     * 
     * @param from the bottom index for the number of results to return eg. {@code select top #{from}-#{to} ...}
     * @param to the top index for the number of results to return eg. {@code select top #{from}-#{to} ...}
     * 
     * @see #query(String, WhereClause, int, OrderBy)
     * @return the resulting list of IInfoObject
     */
    List<IInfoObject> query(String selectList, WhereClause whereClause, int from, int to) throws SDKException;
    
    /**
     * Commits a list of info store objects
     * @param toCommit the info objects to commit
     * @param atomic enable the atomic commit
     */
    void commit(Collection<? extends IInfoObject> toCommit, boolean atomic)  throws SDKException;
    
    /**
     * Same as the two-argument commit; when tryServerSessionCommit is true the commit goes through
     * the server session.
     */
    void commit(Collection<? extends IInfoObject> toCommit, boolean atomic, boolean tryServerSessionCommit)  throws SDKException;
    
    /**
     * Creates a new IInfoObject
     * 
     * @param kind the kind of the new IInfoObject
     * @return the new IInfoObject
     */
    IInfoObject create(String kind)  throws SDKException;
    
    /**
     * Copies the object with the given copy mode through the regular session.
     */
    IInfoObject copy(IInfoObject objectToCopy, int copyMode) throws SDKException;
    
    /**
     * When tryCopyWithServerSession is true, the object is first copied with mode 0 through the
     * server session, and that copy is then copied through the regular session.
     */
    IInfoObject copy(IInfoObject objectToCopy, int copyMode, boolean tryCopyWithServerSession) throws SDKException;
}
