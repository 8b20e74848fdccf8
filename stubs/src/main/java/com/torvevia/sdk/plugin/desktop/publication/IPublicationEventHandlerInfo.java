/* Stand-in for the platform's client API: publication settings (IPublicationEventHandlerInfo). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublicationEventHandlerInfo
{
    String getPluginClassName();

    IPublicationEventHandlerParams getMethodParameters();

    /** The document the dynamic recipients are read from. */
    int getDynamicDataDocumentID();

    /** The instance of that document to read from; 0 when none is kept. */
    int getDynamicDataDocumentInstanceID();

    void setDynamicDataDocumentInstanceID(int instanceID);

    /** The name of the data source within the document. */
    String getSourceName();

    String getGenericParameter();
}
