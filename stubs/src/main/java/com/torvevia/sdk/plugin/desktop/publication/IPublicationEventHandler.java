/* Stand-in for the platform's client API: publication settings (IPublicationEventHandler). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublicationEventHandler
{
    int size();

    /** The handler at the index, as IPublicationEventHandlerInfo. */
    Object get(int index);

    boolean isEmpty();
}
