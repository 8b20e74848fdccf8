package com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients;

import java.util.HashMap;
import java.util.Map;

/**
 * One multi document Personalization is a group of single document personalizations that can be applied
 * on multiple documents in the publication at the same time, keyed by document ID.
 */
public class MultiDocPersonalization {
	/**
	 * Keyed by document ID. A document has at most one single document personalization; putting a
	 * second one for the same ID replaces the first.
	 */
	private final Map<Integer, SingleDocPersonalization> m_singleDocPersonalizations = new HashMap<Integer, SingleDocPersonalization>();

	public MultiDocPersonalization()
	{
	}
	
	/**
	 * Put single document personalization data for given document ID 
	 * @param docID
	 * @param personalization
	 */
	public void putSingleDocPersonalization(Integer docID, SingleDocPersonalization personalization)
	{
		// A null personalization is stored as a value, so getSingleDocPersonalization cannot tell
		// it apart from an absent document ID.
		m_singleDocPersonalizations.put(docID, personalization);
	}
	
	public SingleDocPersonalization getSingleDocPersonalization(Integer docID)
	{
		return m_singleDocPersonalizations.get(docID);
	}
	
	/**
	 * Equality and hash depend on the mutable map. An instance used as a map key must not be
	 * changed afterwards, or it can no longer be found.
	 */
	@Override
	public boolean equals(Object other) {
		if(other == null)
			return false;
		if(other.getClass() != getClass())
			return false;
		
		MultiDocPersonalization o = (MultiDocPersonalization)other;
		return m_singleDocPersonalizations.equals(o.m_singleDocPersonalizations);
	}
	
	@Override
	public int hashCode() {
		return m_singleDocPersonalizations.hashCode();
	}
	
	public Map<Integer, SingleDocPersonalization> getAllSingleDocPersonalizations()
	{
		// Returns the live map, so callers' changes alter this object and its hash code.
		return m_singleDocPersonalizations;
	}
}
