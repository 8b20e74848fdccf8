/* Stand-in for the platform's client API: what a publishable plug-in supports in one bursting mode. */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPluginBurstingModeOptions
{
    boolean isSupported();

    boolean isDynamicRecipientAllowed();

    int getScopeBatchSizeLimit();
}
