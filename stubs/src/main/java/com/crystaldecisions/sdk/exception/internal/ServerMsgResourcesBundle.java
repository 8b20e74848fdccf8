/* Stand-in for the platform's server message texts: looks up a server message by its resource id (declared for the back end's calls). */
package com.crystaldecisions.sdk.exception.internal;

import java.util.Locale;

public class ServerMsgResourcesBundle
{
    /** The text of the server message with the given resource id, in the given locale. */
    public static String getString(String resourceID, Locale locale)
    {
        throw new UnsupportedOperationException();
    }
}
