package com.torvevia.publisher.document;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMappings;

import java.util.List;

/**
 * Document-type specific side of a run, called by the engine in this order: initialize, one
 * initializeMappings, retrieveData, then per scope filterData, the delivery rules, generateArtifact
 * per format, getFilterString and finalizeScope; shutdown last.
 */
public interface IPublicationArtifactProcessor
{
    void initialize(IProcessorContext context) throws PublicationDocumentProcessingException;

    /**
     * Only one of the two overloads is called in a run: this one only for dynamic recipient scope
     * batches.
     */
    void initializeMappings(IDynamicRecipientVariableMappings mappings) throws PublicationDocumentProcessingException;

    void initializeMappings(IPublicationDocumentVariableMappings mappings) throws PublicationDocumentProcessingException;

    /**
     * Receives every scope's filter in one call, before any filterData.
     */
    void retrieveData(List<IScopeFilter> scopeFilters, boolean useSavedData) throws PublicationDocumentProcessingException;

    /**
     * Returns false when the data could not be filtered for the scope.
     */
    boolean filterData(IScopeFilter scopeFilter) throws PublicationDocumentProcessingException;

    boolean evaluateEmptyDeliveryRule() throws PublicationDocumentProcessingException;

    boolean evaluateDeliveryRule(String expression) throws PublicationDocumentProcessingException;

    /**
     * Returns the new artifact for the current scope in the given format (null for the default
     * format), or null when it could not be made.
     */
    IInfoObject generateArtifact(IFormatInfo formatInfo) throws PublicationDocumentProcessingException;

    /**
     * Called after the scope's artifacts are generated; it becomes the artifact description, for
     * example "Region = East".
     */
    String getFilterString();

    /**
     * Returns false to fail the current scope.
     */
    boolean finalizeScope(boolean success) throws PublicationDocumentProcessingException;

    /**
     * Called after the last scope, including after a successful run.
     */
    void shutdown();
}
