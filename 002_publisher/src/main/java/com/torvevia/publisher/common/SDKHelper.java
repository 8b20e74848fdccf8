/*
 * Static helpers for CMS InfoStore access. Store instances come from the OCCA manager factory.
 * queryNextBatchOfObjects pages through query results by SI_ID, and adapters let it serve both the
 * public and the internal store type. buildIDList renders objects or values as a comma-separated
 * ID list for use in query text.
 */
package com.torvevia.publisher.common;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.occamgr.internal.OCCAMgrFactory;

import java.util.Collection;
import java.util.Iterator;

public class SDKHelper {

  /**
   * Batch sizes for the topN argument of queryNextBatchOfObjects.
   */
  static public interface TOP_N {
    public static final int TENTHOUSAND = 10000;
    public static final int THOUSAND = 1000;
    public static final int FIVE_HUNDRED = 500;
    public static final int HUNDRED = 100;
    public static final int ONE = 1;
  }

  /**
   * Select-clause fragments that stop at FROM CI_INFOOBJECTS; queryNextBatchOfObjects puts "SELECT
   * TOP n " in front and its WHERE and ORDER BY after.
   */
  static public final String select_publication_all = "static, SI_EXCLUDED_PRINCIPALS, SI_PUBLICATION_DOCUMENTS, SI_PUBLICATION_PROFILES, "
    + "SI_PRINCIPALS, " + "SI_ARTIFACTS_SCOPEBATCH, SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, "
    + "SI_PRINCIPALS_RERUN, SI_PUBLICATIONS FROM CI_INFOOBJECTS";
  
  static public final String select_artifact_all = "static, SI_ARTIFACTS_SCOPEBATCH, SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, SI_PUBLICATIONS " + "FROM CI_INFOOBJECTS";
  static public final String select_masterdoc_all = "static, SI_UNIVERSE, SI_BUSINESSVIEWS, SI_ARTIFACTS_SCOPEBATCH, SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, SI_PUBLICATIONS "
    + "FROM CI_INFOOBJECTS";

  public static final String HIDE_FROM_INSTANCE_MANAGER_KEYWORD = "__%boe://hide%__";

  /**
   * Asks the OCCA factory registered as "InfoStore" to build a store bound to the given security
   * session.
   */
  public static IInfoStore createInfoStore(ISecuritySession sSession) throws SDKException {
    return (IInfoStore) OCCAMgrFactory.getOCCAMgr().getOCCAFactory("InfoStore")
      .makeOCCA("", sSession);
  }

  public static IInternalInfoStore createInternalInfoStore(ISecuritySession sSession)
    throws SDKException {
    return (IInternalInfoStore) OCCAMgrFactory.getOCCAMgr().getOCCAFactory(
      "InternalInfoStore").makeOCCA("", sSession);
  }

  /**
   * Keyset paging: each call returns the next topN objects whose SI_ID exceeds the last ID of the
   * previous batch. For example, topN 0 becomes 1000, and a lastBatch ending in ID 57 gives
   * "SELECT TOP 1000 <select> WHERE (<where>) AND SI_ID > 57 ORDER BY SI_ID". A null lastBatch
   * starts from ID 0.
   */
  public static IInfoObjects queryNextBatchOfObjects(IInfoStoreAdapter infoStore, String select,
    String where, IInfoObjects lastBatch, int topN) throws SDKException {
    if (topN == 0) {
      topN = TOP_N.THOUSAND;
    }
    // A non-null lastBatch must not be empty, since index size()-1 is read. Its last element holds
    // the largest ID only because the query orders by SI_ID.
    int lastId = (lastBatch == null) ? 0 : ((IInfoObject) lastBatch.get(lastBatch.size() - 1))
      .getID();
    // The caller's where clause is parenthesised so that an OR inside it cannot bypass the SI_ID
    // bound.
    String queryStr = "SELECT TOP " + topN + " " + select + " WHERE (" + where + ") AND SI_ID > "
      + lastId + " ORDER BY SI_ID";
    return infoStore.query(queryStr);
  }

  public static IInfoObjects queryNextBatchOfObjects(IInfoStore infoStore, String select,
    String where, IInfoObjects lastBatch, int topN) throws SDKException {
    return queryNextBatchOfObjects(makeInfoStoreAdapter(infoStore), select, where, lastBatch, topN);
  }

  public static IInfoObjects queryNextBatchOfObjects(IInternalInfoStore infoStore, String select,
    String where, IInfoObjects lastBatch, int topN) throws SDKException {
    return queryNextBatchOfObjects(makeInfoStoreAdapter(infoStore), select, where, lastBatch, topN);
  }

  /**
   * Info objects become their numeric ID; anything else becomes its toString().
   */
  static private String toID(Object obj) {
    if (obj instanceof IInfoObject) {
      return String.valueOf(((IInfoObject) obj).getID());
    }
    return obj.toString();
  }

  /**
   * For example, an info object with ID 5 followed by the string "7" gives "5,7". A null or empty
   * collection gives null, not an empty string.
   */
  public static String buildIDList(Collection ids) {
    if (ids != null && ids.size() > 0) {
      Iterator itr = ids.iterator();
      StringBuffer buff = new StringBuffer(toID(itr.next()));
      while (itr.hasNext()) {
        buff.append(",").append(toID(itr.next()));
      }
      return buff.toString();
    }
    return null;
  }

  /**
   * Gives both store types the single query method the paging code needs.
   */
  public interface IInfoStoreAdapter {
    public IInfoObjects query(String query) throws SDKException;
  }

  public static IInfoStoreAdapter makeInfoStoreAdapter(final IInfoStore infoStore) {
    return new IInfoStoreAdapter() 
    {
      public IInfoObjects query(String query) throws SDKException {
        return infoStore.query(query);
      }
    };
  }

  public static IInfoStoreAdapter makeInfoStoreAdapter(final IInternalInfoStore infoStore) {
    return new IInfoStoreAdapter() 
    {
      public IInfoObjects query(String query) throws SDKException {
        return infoStore.query(query);
      }
    };
  }
}
