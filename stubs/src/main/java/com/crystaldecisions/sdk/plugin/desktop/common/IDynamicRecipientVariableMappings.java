/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IDynamicRecipientVariableMappings). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IDynamicRecipientVariableMappings extends java.util.List<IDynamicRecipientVariableMapping>
{
}
