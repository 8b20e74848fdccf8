/*
 * Holds either an expression string (type 1) or an object value (type 2), as ContextHelper creates
 * them; the getters check the type at read time and throw RuntimeException on a mismatch, while
 * the setters store without any check.
 */
package com.torvevia.publisher.common;

import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue;

public class PersonalizationVariableValue
	implements IPersonalizationVariableValue
{

	String m_expression = null;
	Object m_objectValue = null;
	/**
	 * Set by the constructor and changeable through setType; readers test it on each call, so a
	 * value built as type 2 and later switched to 1 returns whatever expression was stored, null
	 * if none.
	 */
	int m_valueType = 0;

	public PersonalizationVariableValue (int type){
		m_valueType = type;
	}

	/* (non-Javadoc)
	 * @see com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue#getExpression()
	 */
	public String getExpression() {
		//1: expression
		if (m_valueType != 1){
			throw new RuntimeException("Attempting to read an EXPRESSION " +
					                   "from a value of type OBJECTVALUE. " +
					                   "Contact the document team.");
		}

		return m_expression;
	} //getExpression

	/* (non-Javadoc)
	 * @see com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue#getObjectValue()
	 */
	public Object getObjectValue() {
		//2: object value
		if (m_valueType != 2)
			throw new RuntimeException("Attempting to read an OBJECTVALUE " +
	                   				   "from a value of tyep EXPRESSION. " +
	                   				   "Contact the document team.");

		return m_objectValue;
	} //getObjectValue

	/* (non-Javadoc)
	 * @see com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue#getValueType()
	 */
	public int getValueType() {
		return m_valueType;
	} //getValueType

	/* (non-Javadoc)
	 * @see com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue#setExpression(java.lang.String)
	 */
	public void setExpression(String expression) {
		// Stored even when the type is 2, but it cannot be read back until the type becomes 1.
		m_expression = expression;
	} //setExpression

	/* (non-Javadoc)
	 * @see com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue#setObjectValue(java.lang.Object)
	 */
	public void setObjectValue(Object value) {
		m_objectValue = value;
	} //setObjectValue

	/* (non-Javadoc)
	 * @see com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableValue#setType(int)
	 */
	public void setType(int type) {
		m_valueType = type;
	} //setType

}  //PersonalizationVariableValue
