/* Stand-in for the platform's client API: destination options: output files of one document. */
package com.crystaldecisions.sdk.plugin.destination.common;

import java.util.Iterator;

public interface IDestinationOutputPerDoc<T>
{
    boolean isEmpty();

    Iterator<T> iterator();
}
