/* Stand-in for the platform's repository client API: the formats asked of a destination. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IDestinationFormats
{
    int size();

    Object get(int index);
}
