/* Stand-in for the platform's client API: publication settings (IPublicationEventHandlerParams). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublicationEventHandlerParams
{
    String[] getParametersName();

    String getParameterValue(String name);
}
