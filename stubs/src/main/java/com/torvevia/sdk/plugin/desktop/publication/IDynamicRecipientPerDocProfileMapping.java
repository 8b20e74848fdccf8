/* Stand-in for the platform's client API: publication settings (IDynamicRecipientPerDocProfileMapping). */
package com.torvevia.sdk.plugin.desktop.publication;

import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMappings;

public interface IDynamicRecipientPerDocProfileMapping
{
    /** The document fields that are personalized. */
    String[] getDocPersonalizationFields();

    /** The data provider column mapped to the document field. */
    int getProviderColumnIndex(String field);

    IDynamicRecipientVariableMappings getDynamicRecipientVariableMappings();

    void setSourceDocumentID(int documentID);
}
