/* Stand-in for the platform's client API: publication settings (IPublicationDynaRecipientProfileValueMappings). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublicationDynaRecipientProfileValueMappings
{
    IDynamicRecipientPerDocProfileMappings getPerDocProfileValueMappings();

    /** The provider column holding the recipients' unique identifier. */
    String getName();

    /** The provider column holding the recipients' full names, or null. */
    String getFullName();

    /** The provider column holding the recipients' e-mail addresses, or null. */
    String getEmailAddress();

    /** The provider column holding the matching repository user names, or null. */
    String getEnterpriseUserName();

    IDynamicRecipientProviderColumns getProviderColumns();
}
