/* Stand-in for the platform's repository client API: the static documents sent to a destination. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IDestinationStaticDocuments
{
    int size();

    Object get(int index);
}
