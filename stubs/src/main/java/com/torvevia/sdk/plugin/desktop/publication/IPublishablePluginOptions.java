/* Stand-in for the platform's client API: publication settings (IPublishablePluginOptions). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublishablePluginOptions
{
    /** Whether documents of the kind can be merged into an e-mail body (MHTML). */
    boolean isMHTMLMergeEnabled();

    /** What the plug-in supports in the given bursting mode. */
    IPluginBurstingModeOptions getBurstingModeOptions(long burstingMode);
}
