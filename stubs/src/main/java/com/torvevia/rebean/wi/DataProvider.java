/* Stand-in for the query-document engine's data provider: one query of a document and its result rows. */
package com.torvevia.rebean.wi;

public interface DataProvider
{
    Recordset getResult(int index);

    int getRowCount();

    String getName();
}
