/*
 * Adapts the report engine's rowset metadata to java.sql.ResultSetMetaData. Every column query
 * fetches the data fields again from the wrapped RowsetMetaData and lowers the 1-based JDBC index
 * by one to reach the field. Names are the fields' long display names in the stored locale. Types
 * map the engine's field value types to java.sql.Types codes, and convertSQLTypesToString turns
 * those codes into names. The writability answers are constants, and the other descriptive queries
 * throw UnsupportedOperationException instead of SQLException.
 */
package com.torvevia.publisher.dynamicrecipients.crystalreports;

import com.crystaldecisions.sdk.occa.report.data.FieldDisplayNameFormat;
import com.crystaldecisions.sdk.occa.report.data.FieldValueType;
import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.data.IField;
import com.crystaldecisions.sdk.occa.report.data.RowsetMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

/**
 * Read-only implementation of java.sql.ResultSetMetaData over the report engine's rowset metadata.
 * Column i (1-based) is the i-th data field, in the order of the record values.
 * 
 * @see CRResultSet
 */
class CRResultSetMetaData implements ResultSetMetaData
{
    /**
     * The field name format used for column names and for looking up fields by name.
     */
    static final FieldDisplayNameFormat fieldDisplayNameType = FieldDisplayNameFormat.longName;

    /**
     * Held by reference and never copied: the data fields are fetched from it on each call, not
     * cached at construction.
     */
    private final RowsetMetaData m_metaData;

    private final Locale m_locale;

    /**
     * Both arguments are only stored; a null metaData shows up as a NullPointerException at the
     * first column query, not here.
     */
    public CRResultSetMetaData(RowsetMetaData metaData, Locale locale)
    {
        m_metaData = metaData;
        m_locale = locale;
    }

    private Fields getFields()
    {
        return m_metaData.getDataFields();
    }

    private IField getField(int column)
    {
        // JDBC columns start at 1 and fields at 0, so column 1 reads field 0 and column
        // getColumnCount() reads the last field.
        return getFields().getField(column - 1);
    }

    public int getColumnCount() throws SQLException
    {
        return getFields().size();
    }

    public String getColumnName(int column) throws SQLException
    {
        // findColumn compares against this string, so a name returned here always finds its column
        // again, or an earlier column whose name is equal ignoring case.
        return getField(column).getDisplayName(fieldDisplayNameType, m_locale);
    }

    public String getColumnLabel(int column) throws SQLException
    {
        return getColumnName(column);
    }

    /**
     * @return the java.sql.Types code of the column's field value type; Types.OTHER for types
     *         without a JDBC counterpart
     */
    public int getColumnType(int column) throws SQLException
    {
        // Unsigned engine types go up one JDBC size because the signed type of the same width
        // cannot hold their upper half: an unsigned 8-bit 200 exceeds TINYINT's 127 and is
        // reported as SMALLINT, and an unsigned 16-bit 40000 exceeds SMALLINT's 32767, hence
        // INTEGER.
        switch (getField(column).getType().value())
        {
        case FieldValueType._int8sField:
            return Types.TINYINT;
        case FieldValueType._int8uField:
        case FieldValueType._int16sField:
            return Types.SMALLINT;
        case FieldValueType._int16uField:
        case FieldValueType._int32sField:
            return Types.INTEGER;
        // Unsigned 32-bit values reach 4294967295, past Integer.MAX_VALUE of 2147483647, so they
        // need BIGINT.
        case FieldValueType._int32uField:
            return Types.BIGINT;
        case FieldValueType._numberField:
            return Types.DOUBLE;
        // Currency gets DECIMAL, distinct from the DOUBLE of plain numbers, so callers can tell
        // the two apart by code alone.
        case FieldValueType._currencyField:
            return Types.DECIMAL;
        case FieldValueType._booleanField:
            return Types.BIT;
        case FieldValueType._dateField:
            return Types.DATE;
        case FieldValueType._timeField:
            return Types.TIME;
        case FieldValueType._dateTimeField:
            return Types.TIMESTAMP;
        case FieldValueType._stringField:
            return Types.VARCHAR;
        case FieldValueType._transientMemoField:
        case FieldValueType._persistentMemoField:
            return Types.LONGVARCHAR;
        case FieldValueType._blobField:
            return Types.LONGVARBINARY;
        // Any engine type not listed above lands here, and convertSQLTypesToString names this code
        // "OTHER".
        default:
            return Types.OTHER;
        }
    }

    public String getColumnTypeName(int column) throws SQLException
    {
        // Never null, because every code getColumnType can return, OTHER included, has a case in
        // convertSQLTypesToString.
        return convertSQLTypesToString(getColumnType(column));
    }

    /**
     * @return the 1-based index of the column whose name equals columnName, ignoring case; -1 when
     *         there is none
     */
    public int findColumn(String columnName) throws SQLException
    {
        // The count is read once, but each getColumnName call below fetches the fields again.
        int count = getColumnCount();
        for (int i = 1; i <= count; i++)
        {
            // Matching ignores case and the first hit wins, so with columns "Name" and "NAME" the
            // lookup "name" returns 1; a null columnName never matches, since
            // equalsIgnoreCase(null) is false.
            if (getColumnName(i).equalsIgnoreCase(columnName))
            {
                return i;
            }
        }
        // -1 is not a valid JDBC column index, so callers must check for it before using the
        // result.
        return -1;
    }

    /**
     * @return the name of the java.sql.Types code (e.g. "VARCHAR"), or null for an unknown code
     */
    static String convertSQLTypesToString(int sqlType)
    {
        // The cases match, one for one, the codes getColumnType can produce.
        switch (sqlType)
        {
        case Types.BIT:
            return "BIT";
        case Types.TINYINT:
            return "TINYINT";
        case Types.SMALLINT:
            return "SMALLINT";
        case Types.INTEGER:
            return "INTEGER";
        case Types.BIGINT:
            return "BIGINT";
        case Types.DOUBLE:
            return "DOUBLE";
        case Types.DECIMAL:
            return "DECIMAL";
        case Types.VARCHAR:
            return "VARCHAR";
        case Types.LONGVARCHAR:
            return "LONGVARCHAR";
        case Types.LONGVARBINARY:
            return "LONGVARBINARY";
        case Types.DATE:
            return "DATE";
        case Types.TIME:
            return "TIME";
        case Types.TIMESTAMP:
            return "TIMESTAMP";
        case Types.OTHER:
            return "OTHER";
        default:
            // Codes outside that set, such as Types.CHAR, give null instead of a name.
            return null;
        }
    }

    /**
     * The report data cannot be written: read-only is reported for every column.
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

    /**
     * The report engine does not describe the following; they are not supported.
     */
    public boolean isAutoIncrement(int column) throws SQLException
    {
        // UnsupportedOperationException is unchecked and is not an SQLException, so JDBC callers
        // that catch only SQLException will see it pass through these methods.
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

    public int isNullable(int column) throws SQLException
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

    public String getSchemaName(int column) throws SQLException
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

    /**
     * The wrapper queries throw as well, so generic code that probes isWrapperFor must expect an
     * unchecked exception instead of false.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw new UnsupportedOperationException();
    }
}
