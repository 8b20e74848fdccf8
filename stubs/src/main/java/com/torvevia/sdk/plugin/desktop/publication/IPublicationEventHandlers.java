/* Stand-in for the platform's client API: publication settings (IPublicationEventHandlers). */
package com.torvevia.sdk.plugin.desktop.publication;

public interface IPublicationEventHandlers
{
    /** The handlers of an event (a property ID such as SI_ON_READ_RECIPIENTS), or null. */
    IPublicationEventHandler getPublicationEventHandler(int eventID);
}
