/* Stand-in for the query-document engine's collection of a document's data providers. */
package com.torvevia.rebean.wi;

public interface DataProviders
{
    int getCount();

    DataProvider getItem(int index);

    DataProvider getItem(String name);
}
