/* Stand-in for the platform's client API: destination options: the files a destination writes. */
package com.crystaldecisions.sdk.plugin.destination.internal;

public class DestinationFiles
{
    public boolean isEmpty()
    {
        return true;
    }

    public String get(int index)
    {
        return null;
    }
}
