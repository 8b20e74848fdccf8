/* Stand-in for the query-document engine's recordset: a cursor over a data provider's result table
 * (0-based rows and columns; column types are java.sql.Types codes). */
package com.torvevia.rebean.wi;

public interface Recordset
{
    int getColumnCount();

    String getColumnName(int column);

    int getColumnType(int column);

    Object getCellObject(int column);

    void first();

    void last();

    boolean next();

    boolean previous();

    void setRow(int row);

    int getRow();

    boolean isFirst();

    boolean isLast();
}
