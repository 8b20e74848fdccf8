/* Stand-in for the query-document engine's data provider over an SQL query. */
package com.torvevia.rebean.wi;

public interface SQLDataProvider extends DataProvider
{
    void setDuplicatedRows(boolean duplicatedRows);
}
