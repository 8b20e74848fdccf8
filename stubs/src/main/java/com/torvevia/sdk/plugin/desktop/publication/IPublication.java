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

    /** 0: single-pass bursting; 1: multi-pass bursting; 2: one document per recipient. */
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

    /** The ids of the profiles the publication uses. */
    Collection<Integer> getProfiles();

    int getProfileResolutionType();

    boolean isShowAllDataForNullProfileValues();

    int getGlobalDeliveryRuleDocID();

    String getGlobalDeliveryRuleExpression();

    boolean isGlobalDeliverIfAlertIsTrue();

    /** The name of the server running the publication now. */
    String getPublicationServerName();

    String getPreviousServerName();

    void setPreviousServerName(String serverName);

    int getProcessedRecipientCount();

    void setProcessedRecipientCount(int count);

    int getSucceededRecipientCount();

    void setSucceededRecipientCount(int count);

    int getScopeBatchSize();

    void setScopeBatchSize(int size);

    /** The documents delivered as they are, with the personalized ones. */
    Collection<IInfoObject> getStaticDocuments();
}
