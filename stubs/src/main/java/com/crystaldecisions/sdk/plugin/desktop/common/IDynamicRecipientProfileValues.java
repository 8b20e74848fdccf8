/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IDynamicRecipientProfileValues). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IDynamicRecipientProfileValues extends java.util.Collection<IDynamicRecipientProfileValueScopeBatch>
{
    /** The value of the given provider column, or null. */
    Object findObject(int providerColumn);

    void addNew(int providerColumn, Object value);
}
