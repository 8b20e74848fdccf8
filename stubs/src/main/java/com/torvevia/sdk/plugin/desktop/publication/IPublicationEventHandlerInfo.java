/* Stand-in for the platform's client API: publication settings (IPublicationEventHandlerInfo). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublicationEventHandlerInfo
{
    String getPluginClassName();

    IPublicationEventHandlerParams getMethodParameters();
}
