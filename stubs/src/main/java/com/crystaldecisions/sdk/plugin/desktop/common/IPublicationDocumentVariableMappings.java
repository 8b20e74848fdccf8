/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IPublicationDocumentVariableMappings). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IPublicationDocumentVariableMappings extends java.util.List<IPublicationDocumentVariableMapping>
{
}
