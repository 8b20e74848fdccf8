/* Stand-in for the platform's client API: one column of a publication's dynamic recipient data provider. */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IDynamicRecipientProviderColumn
{
    /** The column's index in the provider's result; -1 when it has none. */
    int getIndex();

    String getProviderColumnName();
}
