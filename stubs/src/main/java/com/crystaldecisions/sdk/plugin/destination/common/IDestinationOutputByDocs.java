/* Stand-in for the platform's client API: destination options: output files per document. */
package com.crystaldecisions.sdk.plugin.destination.common;

public interface IDestinationOutputByDocs<K, V>
{
    /** The per-document output of the given source document, or null. */
    V getDoc(int documentID);
}
