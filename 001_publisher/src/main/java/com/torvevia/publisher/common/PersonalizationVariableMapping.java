/*
 * Adapts a scope profile value to the variable mapping interface so enterprise profile filters can
 * build the same entries; each getter reads through to the wrapped value on every call.
 */
package com.torvevia.publisher.common;

import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValue;

public class PersonalizationVariableMapping implements IPersonalizationVariableMapping
{
	IScopeProfileValue m_profileValue;
	
	public PersonalizationVariableMapping(IScopeProfileValue profileValue)
	{
		m_profileValue = profileValue;
	} 
	
	public String getMultilingualVariableID()
	{ 
		return m_profileValue.getMultilingualVariableID();
	}
	
	public String getSubreportName()
	{
		return m_profileValue.getProfileSubreportName();
	}
	
	public String getVariableName()
	{
		return m_profileValue.getProfileVariable(); 
	}
}
