/* Stand-in for the platform's client API: publication settings (IPublicationDocumentProfileTargets). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublicationDocumentProfileTargets
{
    IPublicationDocumentProfileTarget getDocumentProfileTarget(int documentID);

    int size();
}
