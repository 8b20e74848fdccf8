/*
 * Identifies a variable by subreport and variable name, with equals over both names and a hash of
 * their concatenation, so it can serve as a map key.
 */
package com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients;

/**
 * Identifies a variable by its subreport name and variable name. Null names are stored as empty strings.
 */
public class VariableMappingInfo {
	private final String m_subreportName;
	private final String m_variableName;

	public VariableMappingInfo(String subreportName, String variableName)
	{
		m_subreportName = subreportName != null ? subreportName : "";
		m_variableName = variableName != null ? variableName: "";
	}

	/**
	 * Same result as the two-argument constructor with a null subreport name.
	 */
	public VariableMappingInfo(String variableName)
	{
		m_subreportName = "";
		m_variableName = variableName != null ? variableName: "";
	}

	public String getSubreportName()
	{
		return m_subreportName;
	}

	public String getVariableName()
	{
		return m_variableName;
	}

	@Override
	public boolean equals(Object o) 
	{ 
		if(o != null)
		{
			if(o.getClass() == getClass())
			{
				VariableMappingInfo s = (VariableMappingInfo)o;
				if(!compareString(s.getSubreportName(), getSubreportName()))
					return false;
				if(! compareString(s.getVariableName(), getVariableName()))
					return false;
				return true;
			}
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		// Equal objects get equal hashes, but different pairs can collide: ("ab","c") and
		// ("a","bc") both hash "abc" yet are not equal.
		return (m_subreportName + m_variableName).hashCode();
	}
	
	public String toString() {
		// No separator is used, so those two pairs also print the same.
		return m_subreportName + m_variableName;
	}

	/**
	 * Returns true when both are null or both hold the same text, and false when only one is null.
	 */
	private boolean compareString(String src, String dst)
	{
		if(src == null)
		{
			if(dst != null)
				return false;
		}
		else
		{
			if(dst == null)
				return false;
			if(!src.equals(dst))
				return false;
		}
		return true;
	}

}
