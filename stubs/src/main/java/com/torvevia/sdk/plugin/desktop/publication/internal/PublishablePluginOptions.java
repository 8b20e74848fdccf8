/* Stand-in for the platform's client API: publication settings: the options of a publishable plug-in, read from
   the repository's object of kind "Plugin" named as the document kind (SI_MHTML_MERGE_ENABLED, and
   SI_BURSTING_MODE_OPTIONS keyed by bursting mode: SI_SUPPORTED, SI_DYNAMIC_RECIPIENT_ALLOWED,
   SI_SCOPE_BATCH_SIZE_LIMIT). A mode with no options is supported, allows dynamic recipients and has no scope
   batch size limit (-1). */
package com.torvevia.sdk.plugin.desktop.publication.internal;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.publication.IPluginBurstingModeOptions;
import com.torvevia.sdk.plugin.desktop.publication.IPublishablePluginOptions;

import standin.Bags;
import standin.Platform;

public class PublishablePluginOptions
{
    private final PropertyBag m_settings;

    private PublishablePluginOptions(PropertyBag settings)
    {
        m_settings = settings;
    }

    public static IPublishablePluginOptions getPublishablePluginOptions(IInfoStore infoStore, String kind)
        throws SDKException
    {
        return options(kind);
    }

    public static IPublishablePluginOptions getPublishablePluginOptions(ISecuritySession session, String kind)
        throws SDKException
    {
        return options(kind);
    }

    private static IPublishablePluginOptions options(String kind)
    {
        PropertyBag found = Platform.repository().find("Plugin", PropertyIDs.SI_NAME, kind);
        PropertyBag settings = found == null ? new PropertyBag() : found;
        return (IPublishablePluginOptions) Bags.view(settings, new PublishablePluginOptions(settings),
            IPublishablePluginOptions.class);
    }

    public IPluginBurstingModeOptions getBurstingModeOptions(long burstingMode)
    {
        PropertyBag modes = (PropertyBag) m_settings.getProperties("SI_BURSTING_MODE_OPTIONS", true);
        PropertyBag mode = (PropertyBag) modes.getProperties(String.valueOf(burstingMode));
        if (mode == null)
        {
            mode = (PropertyBag) modes.addProperties(String.valueOf(burstingMode));
            mode.setProperty("SI_SUPPORTED", true);
            mode.setProperty("SI_DYNAMIC_RECIPIENT_ALLOWED", true);
            mode.setProperty("SI_SCOPE_BATCH_SIZE_LIMIT", -1);
        }
        return Bags.view(IPluginBurstingModeOptions.class, mode);
    }
}
