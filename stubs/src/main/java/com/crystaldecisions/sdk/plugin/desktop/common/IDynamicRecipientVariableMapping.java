/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IDynamicRecipientVariableMapping). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IDynamicRecipientVariableMapping extends IPersonalizationVariableMapping
{
    /** The column of the data provider mapped to the variable. */
    int getProviderColumnIndex();

    int getIndex();
}
