/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IPersonalizationVariableMapping). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IPersonalizationVariableMapping
{
    String getVariableName();

    String getSubreportName();

    String getMultilingualVariableID();
}
