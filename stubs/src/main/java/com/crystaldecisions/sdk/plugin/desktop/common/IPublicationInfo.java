/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IPublicationInfo). */
package com.crystaldecisions.sdk.plugin.desktop.common;

import java.util.Collection;
import java.util.List;

public interface IPublicationInfo
{
    long getMultiPassBursting();

    IDynamicRecipientVariableMappings getDynamicRecipientVariableMappings();

    IPublicationDocumentVariableMappings getPublicationDocumentVariableMappings();

    int getArtifactParentID();

    void setScopeBatch(int scopeBatchID);

    Collection<Integer> getSourceDocuments();

    void setScopeID(int scopeID);

    void setFormat(String format);

    /** The format of an artifact, or the class name of the post-processing plug-in that made it. */
    String getFormat();

    /** The scope (1-based) of an artifact. */
    int getScopeID();

    boolean isPluginArtifact();

    void setArtifactParentID(int parentID);

    void setMultiPassBursting(long burstingMode);

    /** Marks the object as a document job of a publication. */
    void setPublicationJob(boolean publicationJob);

    /** Marks the object as the global delivery rule job of a publication. */
    void setPublicationGlobalDeliveryRuleJob(boolean globalDeliveryRuleJob);

    void setPublicationDocumentVariableMappings(IPublicationDocumentVariableMappings mappings);
}
