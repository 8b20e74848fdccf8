/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IDynamicRecipientProfileValueScopeBatch). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IDynamicRecipientProfileValueScopeBatch
{
    int getProviderColumn();

    Object getObjectValue();
}
