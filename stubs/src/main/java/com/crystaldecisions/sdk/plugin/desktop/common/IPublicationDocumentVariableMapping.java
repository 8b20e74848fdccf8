/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IPublicationDocumentVariableMapping). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IPublicationDocumentVariableMapping extends IPersonalizationVariableMapping
{
    int getProfileID();
}
