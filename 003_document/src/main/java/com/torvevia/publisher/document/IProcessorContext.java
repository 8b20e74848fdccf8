package com.torvevia.publisher.document;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.List;

/**
 * What the engine hands to the processor at initialize: the engine context's objects, the
 * processing log, the data bursting mode and whether the scope batch has dynamic recipients.
 */
public interface IProcessorContext
{
    IInfoStore getInfoStore();

    List<String> getPluginFiles();

    IInfoObject getPluginInfoObject();

    String getTempDirectory();

    /**
     * Takes messages that are already localized.
     */
    IPublicationDocumentProcessingLogger getLogger();

    long getDataBurstingMode();

    /**
     * True when the scope batch has dynamic recipients; the processor is then given the dynamic
     * recipient mappings.
     */
    boolean isDynamicRecipient();
}
