/*
 * Pairs a variable mapping with the value to apply to it and never changes them afterwards; it is
 * the payload of a LEAF FilterClause, with the mapping taken either from the artifact's dynamic
 * recipient mappings or from a PersonalizationVariableMapping wrapper.
 */
package com.torvevia.publisher.common;

import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue;

public class PersonalizationEntry implements IPersonalizationEntry{

	private IPersonalizationVariableMapping m_mapping = null;
	private IPersonalizationVariableValue m_profileValue = null;

	/**
	 * Both arguments are stored as given, with no null checks.
	 */
	public PersonalizationEntry(IPersonalizationVariableMapping mapping, IPersonalizationVariableValue profileValue){
		m_mapping = mapping;
		m_profileValue = profileValue;
	}

	/* (non-Javadoc)
	 * @see com.torvevia.publisher.common.IPersonalizationEntry#getVariableMapping()
	 */
	public IPersonalizationVariableMapping getVariableMapping() {
		return m_mapping;
	} //getVariableMapping

	/* (non-Javadoc)
	 * @see com.torvevia.publisher.common.IPersonalizationEntry#getVariableValue()
	 */
	public IPersonalizationVariableValue getVariableValue() {
		return m_profileValue;
	} //getVariableValue
}
