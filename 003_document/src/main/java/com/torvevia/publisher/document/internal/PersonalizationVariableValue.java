/*
 * Holds either an expression string (type 1) or an object value (type 2), and each getter throws
 * unless the current type matches it. The setters store values without checking the type, and
 * setType can switch a value between kinds. Any type other than 1 or 2 makes both getters throw.
 */
package com.torvevia.publisher.document.internal;

import com.torvevia.publisher.document.IPersonalizationVariableValue;

public class PersonalizationVariableValue implements IPersonalizationVariableValue
{
  String m_expression = null;
  Object m_objectValue = null;
  int m_valueType = 0;
  
  public PersonalizationVariableValue(int type)
  {
    m_valueType = type;
  }
  
  public String getExpression()
  {
    if (m_valueType != 1)
      throw new RuntimeException("Attempting to read an EXPRESSION from a value of type OBJECTVALUE. Contact the document team.");
    
    return m_expression;
  }
  
  public Object getObjectValue()
  {
    if (m_valueType != 2)
      throw new RuntimeException("Attempting to read an OBJECTVALUE from a value of tyep EXPRESSION. Contact the document team.");
    
    return m_objectValue;
  }
  
  public int getValueType()
  {
    return m_valueType;
  }
  
  public void setExpression(String expression)
  {
    m_expression = expression;
  }
  
  public void setObjectValue(Object value)
  {
    m_objectValue = value;
  }
  
  public void setType(int type)
  {
    m_valueType = type;
  }
}
