package com.torvevia.publisher.dynamicrecipients.rebean;

import com.torvevia.rebean.wi.DataProvider;
import com.torvevia.rebean.wi.Recordset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Read-only meta data of an REResultSet: the columns of result 0 of a ReBean data provider. Column
 * indexes are 1-based here and 0-based in the recordset.
 */
public class REResultSetMetaData implements ResultSetMetaData
{
    private Recordset m_recordset = null;

    public REResultSetMetaData(DataProvider dataProvider)
    {
        // The same result as REResultSet reads, so names and indexes match its columns.
        m_recordset = dataProvider.getResult(0);
    }

    /**
     * Method convertSQLTypesToString.  Returns the name of a java.sql.Types code, the key that
     * REResultSet.getObject(int, Map) looks up in the type map; "OTHER" for codes not listed.
     */
    public static String convertSQLTypesToString(int sqlType)
    {
        // Unlike CRResultSetMetaData.convertSQLTypesToString, this never returns null. Codes not
        // listed, such as LONGVARBINARY, share the name "OTHER".
        switch (sqlType)
        {
        case Types.CHAR:
            return "CHAR";
        case Types.VARCHAR:
            return "VARCHAR";
        case Types.LONGVARCHAR:
            return "LONGVARCHAR";
        case Types.BIT:
            return "BIT";
        case Types.BOOLEAN:
            return "BOOLEAN";
        case Types.TINYINT:
            return "TINYINT";
        case Types.SMALLINT:
            return "SMALLINT";
        case Types.INTEGER:
            return "INTEGER";
        case Types.BIGINT:
            return "BIGINT";
        case Types.REAL:
            return "REAL";
        case Types.FLOAT:
            return "FLOAT";
        case Types.DOUBLE:
            return "DOUBLE";
        case Types.NUMERIC:
            return "NUMERIC";
        case Types.DECIMAL:
            return "DECIMAL";
        case Types.DATE:
            return "DATE";
        case Types.TIME:
            return "TIME";
        case Types.TIMESTAMP:
            return "TIMESTAMP";
        default:
            return "OTHER";
        }
    }

    /**
     * Only result 0 of the provider is described; any other results are not visible through this
     * meta data.
     */
    public int getColumnCount() throws SQLException
    {
        return m_recordset.getColumnCount();
    }

    public String getColumnName(int column) throws SQLException
    {
        // Column is 1-based and the recordset 0-based: column 1 is recordset index 0.
        return m_recordset.getColumnName(column - 1);
    }

    /**
     * The label is the column name; the recordset has no separate caption.
     */
    public String getColumnLabel(int column) throws SQLException
    {
        return getColumnName(column);
    }

    /**
     * Method getColumnType.  Returns the java.sql.Types code of the column.
     */
    public int getColumnType(int column) throws SQLException
    {
        // The code is passed through unmapped, so getColumnTypeName gives "OTHER" for any code not
        // listed in convertSQLTypesToString.
        return m_recordset.getColumnType(column - 1);
    }

    public String getColumnTypeName(int column) throws SQLException
    {
        return convertSQLTypesToString(getColumnType(column));
    }

    /**
     * This matches the CONCUR_READ_ONLY concurrency that the result set reports.
     */
    public boolean isReadOnly(int column) throws SQLException
    {
        return true;
    }

    public boolean isWritable(int column) throws SQLException
    {
        return false;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        return false;
    }

    public int isNullable(int column) throws SQLException
    {
        // This throws the unchecked UnsupportedOperationException, not SQLException, like the
        // methods below.
        throw new UnsupportedOperationException();
    }

    /**
     * The recordset gives no more than names and types, so the remaining meta data is not supported.
     */
    public boolean isAutoIncrement(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isSearchable(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isCurrency(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isSigned(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public int getColumnDisplaySize(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public int getPrecision(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public int getScale(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public String getSchemaName(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public String getTableName(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public String getCatalogName(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public String getColumnClassName(int column) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw new UnsupportedOperationException();
    }
}
