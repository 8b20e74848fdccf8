/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IPersonalizationVariableValue). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IPersonalizationVariableValue
{
    /** 1: an expression, 2: an object value. */
    int getValueType();

    String getExpression();

    Object getObjectValue();
}
