/* Stand-in for the platform's client API: publication settings (IPublicationDocumentProfileTarget). */
package com.torvevia.sdk.plugin.desktop.publication;

import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMappings;

public interface IPublicationDocumentProfileTarget
{
    IPublicationDocumentVariableMappings getVariableMappings();
}
