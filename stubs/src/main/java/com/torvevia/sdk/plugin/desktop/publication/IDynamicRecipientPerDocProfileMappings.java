/* Stand-in for the platform's client API: publication settings (the per-document mappings of dynamic recipient columns). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IDynamicRecipientPerDocProfileMappings
{
    /** The mapping of the given document, or null. */
    IDynamicRecipientPerDocProfileMapping find(int documentID);
}
