package com.torvevia.publisher.dynamicrecipients.Internal;

import com.torvevia.publisher.dynamicrecipients.IDataProviderContext;
import com.torvevia.publisher.dynamicrecipients.IRecipientFilter;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;

import java.util.Locale;

/**
 * the default
 * implementation of the IDataProviderContext is provided in the this class.
 * Developers implementing their own custom data provider, may elect to use this
 * calss instead of authoring their own IDataProviderContext implementation.
 */
public class DataProviderContext implements IDataProviderContext {

	/**
	 * Holds the values a data provider needs to resolve recipients for one document. Unset ints
	 * stay 0 and unset references stay null. The equality and hash methods below treat a null
	 * field as equal only to another null.
	 */
	private String dataProviderName;
	private String generaicParameter;
	private int documentID,  publicationInstanceId;
	private IEnterpriseSession enterpriseSession;
	private IRecipientFilter recipientFilter;
	private Locale locale;
	
	
	/**
	 * Leaves documentID at 0 and the session and filter null until the setters are called.
	 */
	public DataProviderContext(Locale locale_) {
		this.locale = locale_;
	}

	public DataProviderContext(int documentID_, IEnterpriseSession enterpriseSession_, IRecipientFilter recipientFilter_, Locale locale_) {
		this.documentID = documentID_;
		this.enterpriseSession = enterpriseSession_;
		this.locale = locale_;
		this.recipientFilter = recipientFilter_;
	}
	
	public int getPublicationInstanceID() {
		return publicationInstanceId;
	}
	
	public void setPublicationInstanceID(int id) {
		this.publicationInstanceId = id;
	}
	

	public int getDocumentID() {
		return documentID;
	}

	public void setDocumentID(int documentID_) {
		this.documentID = documentID_;
	}

	public IEnterpriseSession getEnterpriseSession() {
		return enterpriseSession;
	}

	public void setEnterpriseSession(IEnterpriseSession sess_) {
		this.enterpriseSession = sess_;
	}

	public String getSourceName() {
		return dataProviderName;
	}

	public void setSourceName(String sourceName_) {
		this.dataProviderName = sourceName_;
	}

	public String getGenericParameter() {
		return generaicParameter;
	}

	public void setGenericParameter(String parameterValue_) {
		this.generaicParameter = parameterValue_;
	}

	public Locale getLocale() {
		return this.locale;
	}

	public IRecipientFilter getRecipientFilter() {
		return this.recipientFilter;
	}

	public void setRecipientFilter(IRecipientFilter filter_) {
		this.recipientFilter = filter_;
	}
	
	/**
	 * equals comparison ignores hte recipient filter, but not any of the other
	 * string based params such as sourcename.
	 */
	public boolean equalsIgnoreFilter(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof DataProviderContext)) {
			return false;
		}
		// The instanceof check above rejects a null obj, so this cast cannot fail.
		DataProviderContext oCtxt = (DataProviderContext) obj;
		// Two sessions match when both are null, when equals() holds, or when both are non-null
		// with the same toString(). hashCode likewise hashes the session's toString().
		return oCtxt.documentID == this.documentID
				// check IEnterpriseSession
				&& (
					(
						(oCtxt.enterpriseSession == null)
						? 
						(this.enterpriseSession == null)
						:
						oCtxt.enterpriseSession.equals(this.enterpriseSession)
					)
					||
						// sessions that are not equal by equals() are still
						// treated as the same when their toString() values match
						(oCtxt.enterpriseSession != null
						&& this.enterpriseSession != null
						&& oCtxt.enterpriseSession.toString()
						.equals(this.enterpriseSession.toString()))
					
				)
				// check sourceName
				&& (
					(oCtxt.dataProviderName == null)
					? this.dataProviderName == null
					: oCtxt.dataProviderName.equals(this.dataProviderName)
				)
				// check generic parameter
				&& (
					(oCtxt.generaicParameter == null)
					? this.generaicParameter == null
					: oCtxt.generaicParameter.equals(this.generaicParameter)
				)
				// check locale
				&& (
					(oCtxt.locale == null)
					? this.locale == null
					: oCtxt.locale.equals(this.locale)
				);
	}

	public boolean equals(Object obj) {
		// A false result covers null and other types, so the cast below cannot fail.
		if (!equalsIgnoreFilter(obj)) {
			return false;
		}
		DataProviderContext oCtxt = (DataProviderContext) obj;
		return (
					(oCtxt.recipientFilter == null) 
					? 
					this.recipientFilter == null 
					: 
					oCtxt.recipientFilter.equals(this.recipientFilter)
				); 
	}

	/**
	 * The field hashes are added, so their order does not matter and overflow simply wraps. For
	 * example, documentID 5 with every reference null gives 5. The filter is included, so contexts
	 * that match only under equalsIgnoreFilter can hash differently. That rule therefore cannot be
	 * used to look up keys in hashed collections.
	 */
	public int hashCode() {
		// Sum of the field hash codes, starting from the document id; the session
		// contributes through its toString() value.
		int hash = this.documentID;
		
		hash += this.enterpriseSession == null ? 0 : this.enterpriseSession.toString().hashCode();
		hash += this.recipientFilter == null ? 0 : this.recipientFilter.hashCode();
		hash += this.dataProviderName == null ? 0 : this.dataProviderName.hashCode();
		hash += this.generaicParameter == null ? 0 : this.generaicParameter.hashCode();
		hash += this.locale == null ? 0 : this.locale.hashCode();
		return hash;
	}

}
