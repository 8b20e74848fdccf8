package com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One single document personalization represents all the profile variables that need to be applied to 
 * a single document. It is a set of mappings from VariableMappingInfo to ScopeData.
 */
public class SingleDocPersonalization {
	private final Map<VariableMappingInfo, ScopeData> m_values = new HashMap<VariableMappingInfo, ScopeData>();

	/**
	 * Deep copy: each ScopeData is copied too, so changing the copy's value sets leaves this
	 * object unchanged.
	 */
	public SingleDocPersonalization copy()
	{
		SingleDocPersonalization retScope = new SingleDocPersonalization();
		for(Map.Entry<VariableMappingInfo, ScopeData> entry : m_values.entrySet())
		{
			retScope.putValues(entry.getKey(), entry.getValue().copy());
		}
		
		return retScope;
	}

	/**
	 * Replaces any earlier scope data for the same variable.
	 */
	void putValues(VariableMappingInfo target, ScopeData formulaData) {
		m_values.put(target, formulaData);
	}

	/**
	 * Check if this mapping values conflicts with other mapping values. 
	 * Two mapping values conflict if there exists a VariableMappingInfo that is in
	 * both mapping values sets but with different scope value.
	 */
	public boolean conflicts(SingleDocPersonalization other) {
		// Only variables present in both objects are compared. A variable missing from either side
		// never causes a conflict, and an empty personalization conflicts with nothing.
		Iterator<Map.Entry<VariableMappingInfo, ScopeData>> itr = m_values.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<VariableMappingInfo, ScopeData> e1 = itr.next();
			ScopeData otherValue = other.m_values.get(e1.getKey());
			if (otherValue !=null) {
				// ScopeData equality compares both the target type and the value set. A different
				// type with the same values is still a conflict.
				if (otherValue.equals(e1.getValue())==false) {
					return true;
				} 
			}
		}
		return false;
	}
	
	public void merge(SingleDocPersonalization other)
	{
		// On a shared key, the value from other wins. Call conflicts first if overwriting must not
		// happen. The ScopeData objects are shared, not copied.
		m_values.putAll(other.m_values);
	}
	
	public Map<VariableMappingInfo, ScopeData> getValues() {
		return m_values;
	}
	
	/**
	 * Equality and hash follow the mutable map, so instances must not change while they are keys
	 * in a hash map.
	 */
	@Override
	public boolean equals(Object o) 
	{ 
		if(o != null)
		{
			if(o.getClass() == getClass())
			{
				SingleDocPersonalization s = (SingleDocPersonalization)o;
				return m_values.equals(s.m_values);
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return m_values.hashCode();
	}
	
	public String toString() {
		return "[profileValues=" + m_values + "]";
	}
}
