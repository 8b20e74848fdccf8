/* Stand-in for the platform's client API: the columns of a publication's dynamic recipient data provider. */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IDynamicRecipientProviderColumns
{
    /** The column with the given index (an IDynamicRecipientProviderColumn), or null. */
    Object get(Integer index);
}
