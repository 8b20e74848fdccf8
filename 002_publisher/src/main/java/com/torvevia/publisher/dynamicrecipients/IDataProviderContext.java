package com.torvevia.publisher.dynamicrecipients;

import com.crystaldecisions.sdk.framework.IEnterpriseSession;

import java.io.Serializable;
import java.util.Locale;

/**
 * Provides relevant context information needed to perform recipient data source operations.
 */
public interface IDataProviderContext extends Serializable {
  /** Supported ad-hoc data source types */
  public static interface CeDataProviderType {

    /**
     * indicates data source uses Crystal Report odbc connector.
     */
    public static int CrystalReport       = 0;

    /**
     * indicates data source is a Full Client .UNV/.DAS universe.
     */
    public static int FullClient          = 1;

    /**
     * indicates the data source is a Webintelligence reportengine document.
     */
    public static int Webi                = 2;

    /**
     * indicates the data source is a custom ad-hoc source.
     */
    public static int Custom              = 3;

  }
  /**
   * Returns active enterprise session from instance manager
   * 
   * @return IEnterpriseSession object
   */
  public IEnterpriseSession getEnterpriseSession();
  
  /**
   * Replaces the session that later recipient queries run under.
   */
  public void setEnterpriseSession(IEnterpriseSession session);

  /**
   * Returns Publication Instance ID that is parsed to the recipient data container class
   * 
   * @return int value of current instance
   */
  public int getPublicationInstanceID();

  /**
   * Returns the DocumentID that is parsed to the recipient data container module
   * 
   * @return DocumentID of the current instance - corresponds to ID column from cms repository
   */
  public int getDocumentID();
  
  /**
   * Sets the document ID, the ID column of the repository object that the recipient query reads
   * from.
   */
  public void setDocumentID(int docID);

  /**
   * Name of the source within the list of available possible sources
   * 
   * @return name of source
   */
  public String getSourceName();
  
  /**
   * Selects one source by name from the list that getSources returns.
   */
  public void setSourceName(String name);

  /**
   * Generic Parameter, used for internal purposes.
   * 
   * @return String containing generic parameter s
   */
  public String getGenericParameter();
  /**
   * Sets the generic parameter, a string passed through for internal use.
   */
  public void setGenericParameter(String param);
  
  /**
   * Get the recipient filter object of the parent scope
   * 
   * @return IRecipientFilter object
   */
  public IRecipientFilter getRecipientFilter();
  /**
   * Sets the filter taken from the parent scope, which narrows the recipients returned.
   */
  public void setRecipientFilter(IRecipientFilter recFilter);

  /**
   * return Locale as in effect at time of scheduling
   */
  public Locale getLocale();
  
  /**
   * 
   * @param o
   * @return true if the context is equal, except for filters
   */
  public boolean equalsIgnoreFilter(Object o);
}
