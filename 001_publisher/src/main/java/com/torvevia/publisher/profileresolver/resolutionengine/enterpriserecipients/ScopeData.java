/*
 * Value object pairing a set of profile value strings with an int type code, compared and hashed
 * on both so it can sit inside the maps that are compared for personalization equality.
 */
package com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients;

import java.util.HashSet;
import java.util.Set;

public class ScopeData {
	
	/**
	 * Profile values (strings).
	 */
	private final Set<String> m_scopeValues;
	/**
	 * Scope value type.
	 */
	private final int m_targetType;
	
	public ScopeData(Set<String> values, int targetType)
	{
		// The caller's set is copied, so later changes to it do not reach this object; a null set
		// makes the HashSet constructor throw NullPointerException.
		m_scopeValues = new HashSet<String>(values);
		m_targetType = targetType;
	}
	
	public Set<String> getScopeValues()
	{
		// Returns the internal set itself, so changing it alters equals and hashCode.
		return m_scopeValues;
	}
	
	public int getScopeValueType()
	{
		return m_targetType;
	}
	
	public ScopeData copy()
	{
		Set<String> retValues = new HashSet<String>(m_scopeValues);
		return new ScopeData(retValues, m_targetType);
	}
	
	
	@Override
	public boolean equals(Object o) 
	{ 
		if(o != null)
		{
			if(o.getClass() == getClass())
			{
				ScopeData d = (ScopeData)o;
				if(m_targetType != d.m_targetType)
					return false;
				
				return m_scopeValues.equals(d.m_scopeValues);
			}
		}
		
		return false;
	} 

	
	@Override
	public int hashCode() {
		// The addition binds before the XOR, giving (type+1) ^ setHash; for example type 0 with an
		// empty set gives 1 ^ 0 = 1.
		return m_targetType+1 ^ m_scopeValues.hashCode();
	}
	
}
