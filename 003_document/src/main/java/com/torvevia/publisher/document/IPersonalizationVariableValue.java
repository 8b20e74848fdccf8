package com.torvevia.publisher.document;

/**
 * A filter value: an expression (value type 1) or an object value (value type 2).
 */
public interface IPersonalizationVariableValue
{
    String getExpression();

    /**
     * Meant for value type 2; type 1 uses getExpression.
     */
    Object getObjectValue();

    int getValueType();
}
