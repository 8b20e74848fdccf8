/* Stand-in for the platform's client API: publication settings (the per-document mappings of dynamic recipient columns). */
package com.torvevia.sdk.plugin.desktop.publication;

import java.util.Iterator;

public interface IDynamicRecipientPerDocProfileMappings
{
    /** The mapping of the given document, or null. */
    IDynamicRecipientPerDocProfileMapping find(int documentID);

    /** Adds a new, empty mapping. */
    IDynamicRecipientPerDocProfileMapping add();

    Iterator<IDynamicRecipientPerDocProfileMapping> iterator();
}
