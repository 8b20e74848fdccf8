/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IScopeBatchScope). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IScopeBatchScope
{
    boolean isGenerateArtifacts();

    void setGenerateArtifacts(boolean generateArtifacts);

    IDynamicRecipientProfileValuesSet getDynamicRecipientProfileValuesSet();

    IScopeProfileValues getDocumentProfileValues();

    IDynamicRecipientInfos getDynamicRecipientInfos();

    IScopePrincipals getPrincipals();

    IScopeProfileValues getDocumentProfileValues(int sourceDocumentID);
}
