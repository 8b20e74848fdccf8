/* Stand-in for the platform's client API: publication settings (IPublicationDynaRecipientProfileValueMappings). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublicationDynaRecipientProfileValueMappings
{
    IDynamicRecipientPerDocProfileMappings getPerDocProfileValueMappings();
}
