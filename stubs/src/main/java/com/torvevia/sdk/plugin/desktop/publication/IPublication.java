/* Stand-in for the platform's client API: a publication object (or a publication instance) of the repository. */
package com.torvevia.sdk.plugin.desktop.publication;

import java.util.Collection;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPluginArtifactFormats;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDynamicRecipients;

public interface IPublication extends com.crystaldecisions.sdk.occa.infostore.IInfoObject
{
    String getLastLogUploadPosition();

    void setLastLogUploadPosition(String position);

    int getLogFileID();

    void setLogFileID(int logFileID);

    /** The IDs of the publication's documents. */
    Collection<Integer> getDocuments();

    /** The publication's documents that are scheduled per scope batch. */
    Collection<IInfoObject> getSchedulableDocuments();

    IPublicationEventHandlers getPublicationEventHandlers();

    /** The plug-in artifact formats sent to the default destination. */
    IDestinationPluginArtifactFormats getDefaultDestinationPluginArtifactFormats();

    /** 1: deliver to a scope only when all of its documents pass their delivery rules. */
    int getDeliveryRuleOptions();

    IPublicationDynaRecipientProfileValueMappings getDynamicRecipientsProfileValueMappings();

    IPublicationDocumentProfileTargets getPublicationDocumentProfileTargets();

    boolean isCleanupScopeBatch();

    void setCleanupScopeBatch(boolean cleanup);

    IPublicationState getPublicationState();

    /** Throws when the publication's settings are corrupt. */
    void checkPublicationIntegrity() throws SDKException;

    /** 0: one document for all recipients; 1: one per recipient; 2: one per recipient, data read once. */
    long getBurstingMode();

    /** The document-specific processing settings of the given document, or null. */
    IProperties getDocumentProcessingInfo(int documentID);

    IPublicationDynamicRecipients getDynamicRecipients();

    IPublicationDynamicRecipients getDynamicRecipientsReRun();

    IPublicationDynamicRecipients getExcludedDynamicRecipients();

    boolean isDynamicRecipientsReRunAll();

    /** The ids of the users and groups the publication is sent to. */
    Collection<Integer> getPrincipals();

    Collection<Integer> getPrincipalsReRun();

    Collection<Integer> getExcludedPrincipals();
}
