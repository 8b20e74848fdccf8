package com.torvevia.publisher.document;

/**
 * Records localized messages in the plugin's document processing log.
 */
public interface IPublicationDocumentProcessingLogger
{
    /**
     * Messages are recorded as given; callers localize them first.
     */
    void error(String localizedMessage);

    void warn(String localizedMessage);

    void info(String localizedMessage);
}
