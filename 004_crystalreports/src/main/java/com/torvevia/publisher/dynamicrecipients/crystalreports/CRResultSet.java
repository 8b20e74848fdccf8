/*
 * Adapts a report SDK cursor, reached through CursorWrapper, to the read-only JDBC ResultSet
 * contract so callers can read rows with the standard getters. Navigation methods turn JDBC's
 * one-based row numbers into the wrapper's zero-based positions and pass each ReportSDKException
 * to ExceptionHandler as an SQLException. Each getter that reads a value goes through
 * getCurrentRecordValue, which fetches the current Record, sets the wasNull flag and closes the
 * last stream handed out. Typed getters then convert the value by an instanceof shortcut or by
 * parsing its trimmed text, with the column's SQL type from CRResultSetMetaData choosing the path,
 * and name lookups are cached after the first metadata search. Every update and insert method
 * throws the localized read-only UnsupportedOperationException, and close() drops the cursor and
 * metadata so later moves return false or do nothing.
 */
package com.torvevia.publisher.dynamicrecipients.crystalreports;

import com.crystaldecisions.sdk.occa.report.data.FetchedRecordCountInfo;
import com.crystaldecisions.sdk.occa.report.data.Record;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Read-only implementation of the java.sql.ResultSet interface over a
 * Crystal Reports cursor.
 * 
 * @see java.sql.ResultSet
 * @see CursorWrapper
 * 
 */
class CRResultSet implements ResultSet {
    /**
     * Holds the metadata related to resultset.
     */
    private CRResultSetMetaData metaData;

    /**
     * The wrapper over Cursor.
     */
    private CursorWrapper cursorWrapper;
    
    /**
     * The locale.
     */
    private final Locale locale;

    /**
     * The constructor stores its three arguments and does not move the cursor. The locale is used
     * only to pick the language of error messages and of the read-only message. Date and time
     * parsing further down uses the JVM default locale instead.
     */
    public CRResultSet(CRResultSetMetaData metaData,
            CursorWrapper cursorWrapper, Locale locale) {
        this.metaData = metaData;
        this.cursorWrapper = cursorWrapper;
        this.locale = locale;
    }

    /**
     * @see java.sql.ResultSet#absolute(int)
     */
    public boolean absolute(int row) throws SQLException {
        // JDBC rows are one-based and negative values count back from the end, while the wrapper's
        // moveTo takes a zero-based position. A null wrapper means close() has run, so the call
        // answers false without touching anything.
        if (cursorWrapper == null)
            return false;
        try {
            // A negative row needs the total, so the cursor is moved to the last record before
            // getRecordCount is asked for it. With 10 records, absolute(-1) gives 10 + -1 = 9, the
            // zero-based last row, and absolute(-10) gives 0, the first row.
            if (row < 0) {
                cursorWrapper.moveLast();
                int recordCount = cursorWrapper
                        .getRecordCount(new FetchedRecordCountInfo());
                row = recordCount + row;
            } else
                row--;
            // The answer is whatever moveTo reports, so a row beyond the end is not checked here
            // and gets the wrapper's verdict.
            return cursorWrapper.moveTo(row);
        } catch (ReportSDKException ex) {
            // SDK failures become SQLException with code 200, the code shared by absolute,
            // afterLast, beforeFirst, first, last, next, previous and relative.
            ExceptionHandler.throwSQLException(ex, 200);
        }
        return false;
    }

    /**
     * @see java.sql.ResultSet#afterLast()
     */
    public void afterLast() throws SQLException {
        if (cursorWrapper == null)
            return;
        try {
            // Integer.MAX_VALUE is passed as a position beyond any possible record count, so the
            // cursor ends past the last record. The boolean that moveTo returns is dropped, since
            // afterLast has nothing to report.
            cursorWrapper.moveTo(Integer.MAX_VALUE);
        } catch (ReportSDKException ex) {
            ExceptionHandler.throwSQLException(ex, 200);
        }
    }

    /**
     * @see java.sql.ResultSet#beforeFirst()
     */
    public void beforeFirst() throws SQLException {
        if (cursorWrapper == null)
            return;
        try {
            // Position -1 is the slot before the first record. absolute(0) reaches the same slot
            // through its decrement, and relative can reach it too.
            cursorWrapper.moveTo(-1);
        } catch (ReportSDKException ex) {
            ExceptionHandler.throwSQLException(ex, 200);
        }
    }

    /**
     * @see java.sql.ResultSet#cancelRowUpdates()
     */
    public void cancelRowUpdates() throws SQLException {
        throwReadOnlyException();
    }

    /**
     * Throws UnsupportedOperationException for operations that need an
     * updatable ResultSet.
     */
    private void throwReadOnlyException() {
        // Throws an unchecked UnsupportedOperationException, not an SQLException, with the text
        // for Error_ResultSetReadOnly looked up in this result set's locale. Callers that catch
        // only SQLException will not see it.
        throw new UnsupportedOperationException(CRDataProviderResourceManager.getString("Error_ResultSetReadOnly", locale));
    }

    /**
     * @see java.sql.ResultSet#clearWarnings()
     */
    public void clearWarnings() throws SQLException {
    }

    /**
     * @see java.sql.ResultSet#close()
     */
    public void close() throws SQLException {
        // Clear the references so that GC can collect them
        this.cursorWrapper = null;
        // After this, isClosed() reports true and getMetaData() returns null. The cached column
        // map and any tracked stream are left as they are.
        this.metaData = null;
    }

    /**
     * @see java.sql.ResultSet#deleteRow()
     */
    public void deleteRow() throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#findColumn(String)
     */
    public int findColumn(String columnName) throws SQLException {
        // Names seen before are answered from the cache. The key is the exact string passed, so
        // the same name spelled in another letter case goes to the metadata search once and is
        // then cached under that spelling as well.
        HashMap columnMap = getColumnNameIndexMap();
        Integer colIdx = (Integer) columnMap.get(columnName);
        if (colIdx != null)
            return colIdx.intValue();
        // On a cache miss, the metadata search runs and gives -1 when no column matches. That case
        // is reported as error 102, with the requested name as the message argument.
        int returnValue = metaData.findColumn(columnName);
        if (returnValue == -1) {
            Object[] param = { columnName };
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetInvalidColumn",
                    102, locale, param);
        }
        // The int index is autoboxed into the raw map, so every later getter by this name skips
        // the metadata search.
        columnMap.put(columnName, returnValue);
        return returnValue;
    }

    /**
     * Create hash map for column name to index mapping.
     * 
     * @return HashMap - carrying the column name to index map
     */
    private HashMap columnNameIndexMap = null;

    /**
     * Creates the name-to-index cache on first use, so a result set read only by index never
     * allocates it. The map lives as long as this object does, and close() does not clear it.
     */
    private HashMap getColumnNameIndexMap() {
        if (columnNameIndexMap == null)
            columnNameIndexMap = new HashMap();
        return columnNameIndexMap;
    }

    /**
     * @see java.sql.ResultSet#first()
     */
    public boolean first() throws SQLException {
        try {
            // An empty cursor answers false without moving, as JDBC requires of first(). Otherwise
            // the method answers true whenever moveFirst does not throw.
            if (cursorWrapper == null || !cursorWrapper.hasRecords())
                return false;
            else
                cursorWrapper.moveFirst();
        } catch (ReportSDKException ex) {
            ExceptionHandler.throwSQLException(ex, 200);
        }
        return true;
    }

    /**
     * java.sql.Array not supported.
     * 
     * @see java.sql.ResultSet#getArray(int)
     */
    public Array getArray(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.sql.ResultSet#getArray(String)
     */
    public Array getArray(String columnName) throws SQLException {
        // Looks the column up before delegating. An unknown name is therefore reported as the
        // invalid-column error, while a known name reaches the unsupported exception.
        int colID = findColumn(columnName);
        return getArray(colID);
    }

    /**
     * InputStream returned by get Methods holds reference to the current
     * record. This may not allow GC to collect current record. Hence the
     * previous one should be closed.
     */
    private InputStream previousInputStream = null;

    /**
     * Closes and forgets the stream last returned by getAsciiStream or getBinaryStream, the only
     * two getters that record one. An IOException from close becomes SQLException code 200. It
     * runs before every value read and on next(), so at most one stream is tracked at a time.
     */
    private void closePreviousInputStream() throws SQLException {
        if (previousInputStream != null) {
            try {
                previousInputStream.close();
            } catch (IOException e) {
                ExceptionHandler.throwSQLException(e, 200);
            }
            previousInputStream = null;
        }
    }

    /**
     * Flag to keep track of last value.
     */
    private boolean lastValueNull = false;

    /**
     * Returns the value at index column from the current record.
     * 
     * @param columnIndex
     * @return Object
     * @exception SQLException
     */
    private Object getCurrentRecordValue(int columnIndex) throws SQLException {

        // Because this runs first, a stream from an earlier getter is closed and dropped as soon
        // as any column is read again, even on the same row. A caller that needs the bytes must
        // consume the stream before calling another getter.
        this.closePreviousInputStream();

        // Getting value of the column in current record.
        Record record = null;
        try {
            // Reads from the record the wrapper is positioned on. A null record means there is no
            // current row and is reported as error 105, and SDK failures during the fetch use code
            // 100.
            record = this.cursorWrapper.getCurrentRecord();
            if (record == null) {
                ExceptionHandler.throwSQLException(
                        "Error_ResultSetInvalidRow",
                        105, locale, null);
            }
        } catch (ReportSDKException ex) {
            ExceptionHandler.throwSQLException(ex, 100);
        }
        // columnIndex is zero-based here. Every public getter passes its one-based JDBC index
        // minus one, while the metadata lookups keep using the one-based index.
        Object value = record.getValue(columnIndex);
        // The flag is reset on every read, so wasNull() reflects only the latest getter. That
        // includes getters like getInt, which return 0 for a null value.
        this.lastValueNull = false;
        if (value == null)
            this.lastValueNull = true;
        return value;
    }

    /**
     * Treats CHAR, VARCHAR and LONGVARCHAR as text. getAsciiStream uses it as a gate, and
     * getCharacterStream uses it to choose its Reader.
     */
    private boolean isString(int type) {
        switch (type) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return true;
        default:
            return false;
        }
    }

    /**
     * Method to return columnValue as an InputStream of Ascii bytes.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // The type check comes before the read, so a rejected column leaves the wasNull flag and
        // the tracked stream untouched.
        if (!isString(metaData.getColumnType(columnIndex))) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return null;
        try {
            // Encoding as US-ASCII turns each character outside that set into '?', so 'café'
            // yields the four bytes of 'caf?'. The stream is remembered so that the next value
            // read or next() closes it.
            InputStream returnValue = new ByteArrayInputStream(
                    ((String) value).getBytes("US-ASCII"));
            this.previousInputStream = returnValue;
            return returnValue;
        } catch (UnsupportedEncodingException ex) {
            // US-ASCII is one of the charsets every Java platform must provide. This branch only
            // maps the checked exception to code 202.
            ExceptionHandler.throwSQLException(ex, 202);
        }
        return null;
    }

    /**
     * Method to return columnValue as an InputStream of Ascii bytes.
     */
    public InputStream getAsciiStream(String columnName) throws SQLException {
        // Each by-name getter resolves through findColumn, which returns the one-based index that
        // the index getters expect, and then delegates.
        int columnIndex = findColumn(columnName);
        return getAsciiStream(columnIndex);
    }

    /**
     * Parses the trimmed text of any value type. For example, ' 12.50 ' gives 12.50 with scale 2,
     * and a Double 0.1 gives 0.1 by way of its toString. Text that BigDecimal rejects, such as
     * '1,000', is error 301. Null gives null, with wasNull() true.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object value = getCurrentRecordValue(columnIndex - 1);
        BigDecimal returnValue = null;
        if (value == null)
            return null;
        try {
            returnValue = new BigDecimal(value.toString().trim());
        } catch (NumberFormatException ex) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        return returnValue;
    }

    /**
     * Scale variants are not implemented and throw UnsupportedOperationException for every input,
     * before any column or cursor access.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getBigDecimal(columnIndex);
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Treats BINARY, VARBINARY and LONGVARBINARY as byte columns. getBinaryStream and getBytes use
     * it as a gate, and getCharacterStream uses it to pick a decoding Reader.
     */
    private boolean isBinary(int type) {
        switch (type) {
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return true;
        default:
            return false;
        }
    }

    /**
     * Method to return columnValue as an InputStream of raw bytes.
     * 
     * @throws SQLException
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Only byte column types pass. The value is then cast to byte[], so the record must hold a
        // byte array for those types.
        if (!isBinary(metaData.getColumnType(columnIndex))) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return null;
        InputStream returnValue = new ByteArrayInputStream((byte[]) value);
        this.previousInputStream = returnValue;
        return returnValue;
    }

    /**
     * @see java.sql.ResultSet#getBinaryStream(String)
     */
    public InputStream getBinaryStream(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getBinaryStream(columnIndex);
    }

    /**
     * java.sql.Blob not supported.
     * 
     * @see java.sql.ResultSet#getBlob(int)
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.sql.ResultSet#getBlob(String)
     */
    public Blob getBlob(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getBlob(columnIndex);
    }

    /**
     * Returns false for null. A Boolean value is used as it is, and anything else is read as a
     * number: '0' and '0.0' are false, '2' and '-1' are true, and text like 'true' is error 301
     * because Double.valueOf rejects it.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = getCurrentRecordValue(columnIndex - 1);
        boolean returnValue = false;
        if (value == null)
            return false;
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        try{
            Double d = Double.valueOf(value.toString().trim());
            // Double.compareTo tells -0.0 apart from 0.0, so the text '-0' counts as true. So does
            // 'NaN', which compares above every number.
            if(d.compareTo(new Double(0))!=0)
                returnValue = true;
        } catch (NumberFormatException ex) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        return returnValue;
    }

    public boolean getBoolean(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getBoolean(columnIndex);
    }

    /**
     * Parses the trimmed text as a decimal byte: '127' gives 127, while '128' and '1.0' are
     * rejected by parseByte and become error 301. There is no Byte shortcut, so a Byte value also
     * goes through its text.
     */
    public byte getByte(int columnIndex) throws SQLException {
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return 0;
        byte returnValue = 0;
        try {
            returnValue = Byte.parseByte(value.toString().trim());
        } catch (NumberFormatException ex) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        return returnValue;
    }

    public byte getByte(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getByte(columnIndex);
    }

    /**
     * Uses the same type gate as getBinaryStream, but returns the array itself rather than a
     * stream. Nothing is recorded for closePreviousInputStream.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        if (!isBinary(metaData.getColumnType(columnIndex))) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return null;
        return (byte[]) value;
    }

    public byte[] getBytes(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getBytes(columnIndex);
    }

    /**
     * Method to return columnValue as a Reader.
     * 
     * @throws SQLException
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // Reads first and checks the type afterwards, so wasNull() and the stream close still
        // happen when the type is rejected. The Reader returned here is never recorded for later
        // closing.
        Object value = getCurrentRecordValue(columnIndex - 1);
        StringReader returnValue = null;

        if (value == null)
            return null;

        // Binary columns are decoded with InputStreamReader's default platform charset, and text
        // columns are wrapped in a StringReader over toString. Any other type is error 301.
        if (isBinary(metaData.getColumnType(columnIndex)))
            return new InputStreamReader(
                    new ByteArrayInputStream((byte[]) value));
        else if (isString(metaData.getColumnType(columnIndex)))
            returnValue = new StringReader(value.toString());

        else
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        return returnValue;

    }

    /**
     * @see java.sql.ResultSet#getCharacterStream(String)
     */
    public Reader getCharacterStream(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getCharacterStream(columnIndex);
    }

    /**
     * java.sql.CLOB not supported.
     * 
     * @see java.sql.ResultSet#getClob(int)
     */
    public Clob getClob(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.sql.ResultSet#getClob(String)
     */
    public Clob getClob(String colName) throws SQLException {
        int columnIndex = findColumn(colName);
        return getClob(columnIndex);
    }

    /**
     * By default returns CONCUR_READ_ONLY. Should be modified when support is
     * added for updated ResultSets.
     */
    public int getConcurrency() throws SQLException {
        return java.sql.ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * Null cursor names and Positioned Updates are not supported so this method
     * throws SQLException.
     */
    public String getCursorName() throws SQLException {
        // Every call reports the read-only message key with code 101, because no named cursor
        // exists.
        ExceptionHandler.throwSQLException("Error_ResultSetReadOnly",
                101, locale, null);
        return null;
    }

    /**
     * @see java.sql.ResultSet#getDate(int)
     */
    public Date getDate(int columnIndex) throws SQLException {
        // The value is read before the type switch, so a null value returns null for every column
        // type without a type check.
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return null;

        int sqlType = metaData.getColumnType(columnIndex);
        // DATE and TIMESTAMP columns that hold a java.util.Date or Calendar are converted by their
        // millisecond count. If the value is neither, the case falls through to the text branch
        // and its toString is parsed.
        switch (sqlType) {
        case Types.DATE:
        case Types.TIMESTAMP:
            if (value instanceof java.util.Date) {
                // The millisecond count is copied whole, so any time-of-day part in the source
                // stays inside the returned Date.
                return new Date(((java.util.Date) value).getTime());
            } else if (value instanceof Calendar) {
                return new Date(((Calendar) value).getTimeInMillis());
            }
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CHAR:
            String timeString = value.toString().trim();
            try {
                // Date.valueOf accepts only the yyyy-[m]m-[d]d form. Anything else gets a second
                // try with DateFormat SHORT in the JVM default locale, not this.locale, and a
                // second failure is error 301.
                return Date.valueOf(timeString);
            } catch (IllegalArgumentException ie) {
                // try a locale specific format here.
                DateFormat df = DateFormat
                        .getDateInstance(DateFormat.SHORT);
                try {
                    // DateFormat.parse reads from the start of the string and ignores text after a
                    // matching prefix, so trailing words do not make it fail.
                    java.util.Date date = df.parse(timeString);
                    return new Date(date.getTime());
                } catch (ParseException ex) {
                    ExceptionHandler.throwSQLException(
                            "Error_ResultSetDataTypeMismatch",
                            301,
                            locale, null);
                }
            }
            break;
        }
        // Column types with no case above, such as numbers or TIME, reach this mismatch error
        // directly.
        ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch",
                301, locale, null);
        return null;
    }

    public Date getDate(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getDate(columnIndex);
    }

    /**
     * Builds on getDate(int), so every parsing rule there applies first. The resulting millisecond
     * value is then shifted by the calendar zone's raw offset through convertFromGMT.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Date date = getDate(columnIndex);
        if (date == null)
            return null;
        long adjustedTime = convertFromGMT(date, cal);
        return new Date(adjustedTime);
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getDate(columnIndex, cal);
    }

    /**
     * @see java.sql.ResultSet#getDouble(int)
     */
    public double getDouble(int columnIndex) throws SQLException {
        // A Double value is returned directly. Other values, including Float and Integer, are
        // parsed from their trimmed text, so Integer 7 gives 7.0, and the texts 'NaN' and
        // 'Infinity' are accepted by parseDouble.
        Object value = this.getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return 0;
        if (value instanceof Double) {
            return ((Double) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException ex) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        return 0;
    }

    public double getDouble(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getDouble(columnIndex);
    }

    /**
     * Always reports FETCH_FORWARD. setFetchDirection cannot change this because it throws the
     * read-only exception.
     */
    public int getFetchDirection() throws SQLException {
        return java.sql.ResultSet.FETCH_FORWARD;
    }

    /**
     * Zero is the JDBC value for no fetch-size hint, and setFetchSize refuses any other.
     */
    public int getFetchSize() throws SQLException {
        return 0;
    }

    /**
     * Float values pass through. Others are parsed from their text, so a Double 0.1 becomes the
     * float nearest 0.1 by way of its string '0.1'.
     */
    public float getFloat(int columnIndex) throws SQLException {
        Object value = this.getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return 0;
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        }
        try {
            return Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException ex) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        return 0;
    }

    public float getFloat(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getFloat(columnIndex);
    }

    /**
     * Integer values pass through, and others are parsed as decimal text. So ' 42' gives 42, but
     * '4.2', a Double 4.0 whose text is '4.0', or a value past the int range is error 301.
     */
    public int getInt(int columnIndex) throws SQLException {
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return 0;

        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }

        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException ex) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        return 0;
    }

    public int getInt(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getInt(columnIndex);
    }

    /**
     * Returns a long variable containing the column value. Throws
     * SQLException if the value cannot be converted to a long.
     * 
     * @param columnIndex
     * @return long This methods returns 0 if value is NULL.
     * @throws SQLException
     * @see java.sql.ResultSet#getLong(int)
     */
    public long getLong(int columnIndex) throws SQLException {
        // A Long passes through. An Integer 5 goes through its text '5' and gives 5, while '5.0'
        // or a Double value is error 301 because parseLong accepts no fraction.
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return 0;

        if (value instanceof Long) {
            return ((Long) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException ex) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        return 0;
    }

    /**
     * Returns a long variable containing the column value.
     * 
     * @param columnName
     * @return long This methods returns 0 if value is NULL.
     * @throws SQLException
     * @see java.sql.ResultSet#getLong(String)
     */
    public long getLong(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getLong(columnIndex);
    }

    /**
     * Returns the meta data of this result set.
     * 
     * @return java.sql.ResultSetMetaData
     * @throws SQLException
     * @see java.sql.ResultSet#getMetaData()
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        // Returns the object given to the constructor, or null once close() has cleared it.
        return this.metaData;
    }

    /**
     * @see java.sql.ResultSet#getObject(int)
     */
    public Object getObject(int columnIndex) throws SQLException {
        // This first read handles null and sets wasNull(). The typed getter chosen below then
        // reads the same column a second time and converts it.
        Object returnValue = getCurrentRecordValue(columnIndex - 1);
        if (returnValue == null)
            return null;
        int sqlType = metaData.getColumnType(columnIndex);

        // FLOAT maps to Double and REAL to Float, as JDBC's type table does. Types with no case
        // here, such as DATALINK or OTHER, return the raw record value unconverted.
        switch (sqlType) {
        case Types.BIT:
            returnValue = Boolean.valueOf(getBoolean(columnIndex));
            break;
        case Types.TINYINT:
            returnValue = Byte.valueOf(getByte(columnIndex));
            break;
        case Types.SMALLINT:
            returnValue = Short.valueOf(getShort(columnIndex));
            break;
        case Types.INTEGER:
            returnValue = Integer.valueOf(getInt(columnIndex));
            break;
        case Types.BIGINT:
            returnValue = Long.valueOf(getLong(columnIndex));
            break;
        case Types.REAL:
            returnValue = Float.valueOf(getFloat(columnIndex));
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            returnValue = Double.valueOf(getDouble(columnIndex));
            break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            returnValue = getString(columnIndex);
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            returnValue = getBytes(columnIndex);
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            returnValue = getBigDecimal(columnIndex);
            break;
        case Types.DATE:
            returnValue = getDate(columnIndex);
            break;
        case Types.TIME:
            returnValue = getTime(columnIndex);
            break;
        case Types.TIMESTAMP:
            returnValue = getTimestamp(columnIndex);
            break;
        }
        return returnValue;
    }

    public Object getObject(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getObject(columnIndex);
    }

    /**
     * @see java.sql.ResultSet#getObject(int, java.util.Map)
     */
    public Object getObject(int columnIndex, Map map)
            throws SQLException {
        // The map is keyed by the type name from CRResultSetMetaData.convertSQLTypesToString, and
        // its values must be Class objects. If the column's type is not a key, the value is read
        // as getObject(int) reads it.
        Object returnValue = getCurrentRecordValue(columnIndex - 1);
        if (returnValue == null)
            return null;
        int sqlType = metaData.getColumnType(columnIndex);
        String sqlTypeName = CRResultSetMetaData.convertSQLTypesToString(sqlType);
        // A map with no entry for this type name falls back to getObject(int), so an empty map
        // behaves exactly like the one-argument call.
        Class returnType = (Class) map.get(sqlTypeName);
        if (returnType == null) {
            return getObject(columnIndex);
        }
        String returnTypeName = returnType.getName();

        // Classes are matched by fully qualified name, ignoring case. A mapped class outside this
        // list, such as a user type, still gets the result of getObject(int) rather than an
        // instance of that class.
        if (returnTypeName.equalsIgnoreCase(String.class.getName())) {
            returnValue = getString(columnIndex);
        } else if (returnTypeName.equalsIgnoreCase(BigDecimal.class.getName())) {
            returnValue = getBigDecimal(columnIndex);
        } else if (returnTypeName.equalsIgnoreCase(Boolean.class.getName())) {
            returnValue = Boolean.valueOf(getBoolean(columnIndex));
        } else if (returnTypeName.equalsIgnoreCase(Byte.class.getName())) {
            returnValue = Byte.valueOf(getByte(columnIndex));
        } else if (returnTypeName.equalsIgnoreCase(Short.class.getName())) {
            returnValue = Short.valueOf(getShort(columnIndex));
        } else if (returnTypeName.equalsIgnoreCase(Integer.class.getName())) {
            returnValue = Integer.valueOf(getInt(columnIndex));
        } else if (returnTypeName.equalsIgnoreCase(Long.class.getName())) {
            returnValue = Long.valueOf(getLong(columnIndex));
        } else if (returnTypeName.equalsIgnoreCase(Float.class.getName())) {
            returnValue = Float.valueOf(getFloat(columnIndex));
        } else if (returnTypeName.equalsIgnoreCase(Double.class.getName())) {
            returnValue = Double.valueOf(getDouble(columnIndex));
        } else if (returnTypeName.equalsIgnoreCase(Date.class.getName())) {
            returnValue = getDate(columnIndex);
        } else if (returnTypeName.equalsIgnoreCase(Time.class.getName())) {
            returnValue = getTime(columnIndex);
        } else if (returnTypeName.equalsIgnoreCase(Timestamp.class.getName())) {
            returnValue = getTimestamp(columnIndex);
        } else
            returnValue = getObject(columnIndex);

        return returnValue;
    }

    /**
     * @see java.sql.ResultSet#getObject(String, java.util.Map)
     */
    public Object getObject(String colName, Map map)
            throws SQLException {
        return getObject(findColumn(colName), map);
    }

    /**
     * java.sql.Ref not supported.
     * 
     * @see java.sql.ResultSet#getRef(int)
     */
    public Ref getRef(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.sql.ResultSet#getRef(String)
     */
    public Ref getRef(String colName) throws SQLException {
        // Unlike the other unsupported by-name getters, this one throws without resolving the
        // column, so even an unknown name gets UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * @see java.sql.ResultSet#getRow()
     */
    public int getRow() throws SQLException {
        int returnValue = 0;
        try {
            if (cursorWrapper == null)
                return returnValue;
            // The wrapper counts from zero, so record number 0 is row 1. A closed result set
            // reports 0, and SDK errors here use code 203.
            returnValue = cursorWrapper.getCurrentRecordNumber() + 1;
        } catch (ReportSDKException ex) {
            ExceptionHandler.throwSQLException(ex, 203);
        }
        return returnValue;
    }

    /**
     * @see java.sql.ResultSet#getShort(int)
     */
    public short getShort(int columnIndex) throws SQLException {
        Object value = this.getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return 0;
        if (value instanceof Short) {
            return ((Short) value).shortValue();
        }
        try {
            return Short.parseShort(value.toString().trim());
        } catch (NumberFormatException ex) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        return 0;
    }

    /**
     * @see java.sql.ResultSet#getShort(String)
     */
    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    /**
     * Returns null; no statement is associated with this ResultSet.
     * 
     * @see java.sql.ResultSet#getStatement()
     */
    public Statement getStatement() throws SQLException {
        return null;
    }

    /**
     * @see java.sql.ResultSet#getString(int)
     */
    public String getString(int columnIndex) throws SQLException {
        // There is no type check: every column type goes through toString, and null stays null
        // with wasNull() true. getNString and getObject for text types both come here.
        Object value = this.getCurrentRecordValue(columnIndex - 1);
        if (value != null)
            return value.toString();
        return null;
    }

    /**
     * @see java.sql.ResultSet#getString(String)
     */
    public String getString(String columnName) throws SQLException {
        int columnIndex = findColumn(columnName);
        return getString(columnIndex);
    }

    /**
     * Returns a Time variable with correct values.
     * 
     * @param columnIndex
     * @return Time
     * @throws SQLException
     * @see java.sql.ResultSet#getTime(int)
     */
    public Time getTime(int columnIndex) throws SQLException {
        // As in getDate, a null value returns null before the column type is examined.
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return null;

        int sqlType = metaData.getColumnType(columnIndex);
        switch (sqlType) {
        case Types.TIME:
        case Types.DATE:
        case Types.TIMESTAMP:
            // TIME, DATE and TIMESTAMP columns holding a Date or Calendar keep their full
            // millisecond value, date part included. Any other object falls through to parsing its
            // text.
            if (value instanceof java.util.Date) {
                return new Time(((java.util.Date) value).getTime());
            } else if (value instanceof Calendar) {
                return new Time(((Calendar) value).getTimeInMillis());
            }
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CHAR:
            String timeString = value.toString().trim();
            try {
                // Time.valueOf accepts only hh:mm:ss. Other text is retried with the
                // default-locale time format below, and if that fails too the error is 301.
                return Time.valueOf(timeString);
            } catch (IllegalArgumentException ie) {
                // try a locale specific format here.
                // Default format is MEDIUM
                DateFormat df = DateFormat.getTimeInstance();
                try {
                    java.util.Date date = df.parse(timeString);
                    return new Time(date.getTime());
                } catch (ParseException ex) {
                    ExceptionHandler.throwSQLException(
                            "Error_ResultSetDataTypeMismatch",
                            301,
                            locale, null);
                }
            }
            break;
        }
        ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch",
                301, locale, null);
        return null;
    }

    /**
     * @param columnName
     * @return Time
     * @throws SQLException
     * @see java.sql.ResultSet#getTime(String)
     */
    public Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    /**
     * Returns a Time variable with correct values.
     * 
     * @param columnIndex
     * @return java.sql.Time
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getTime(int, java.util.Calendar)
     */
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Time time = getTime(columnIndex);
        if (time == null)
            return null;
        // Uses the same raw-offset shift as getDate(int, Calendar), applied to the Time from
        // getTime(int) after all its parsing rules.
        long adjustedTime = convertFromGMT(time, cal);
        return new Time(adjustedTime);
    }

    /**
     * Converts time in GMT to the time Zone defined by cal.
     * 
     * @param date -
     *            The date which needs a time zone change. Should be specified
     *            in GMT
     * @param cal -
     *            The calender with the desired time zone
     * @return the date in milliseconds since epoch for the desired timezone
     */
    private long convertFromGMT(java.util.Date date, Calendar cal) {
        // getRawOffset ignores daylight saving, so the same shift applies all year: a zone at
        // UTC+1 adds 3600000 ms, and one at UTC-5 subtracts 18000000 ms. The argument is only
        // read, and the sum is returned.
        int timeOffset = cal.getTimeZone().getRawOffset();
        return date.getTime() + timeOffset;
    }

    /**
     * Returns a Time variable with correct values.
     * 
     * @param columnName
     * @return java.sql.Time
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getTime(String, java.util.Calendar)
     */
    public Time getTime(String columnName, Calendar cal) throws SQLException {
        return getTime(findColumn(columnName), cal);
    }

    /**
     * @param columnIndex
     * @return Timestamp
     * @throws SQLException
     * @see java.sql.ResultSet#getTimestamp(int)
     */
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Accepts TIMESTAMP and DATE columns. A Date or Calendar value gives its milliseconds
        // directly, and any other value falls through to text parsing.
        Object value = getCurrentRecordValue(columnIndex - 1);
        if (value == null)
            return null;

        int sqlType = metaData.getColumnType(columnIndex);
        switch (sqlType) {
        case Types.TIMESTAMP:
        case Types.DATE:
            if (value instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) value).getTime());
            } else if (value instanceof Calendar) {
                return new Timestamp(((Calendar) value).getTimeInMillis());
            }
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CHAR:
            String timeString = value.toString().trim();
            try {
                // Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss with an optional fraction. Unlike
                // getDate and getTime, there is no locale fallback, so any other text is error
                // 301.
                return Timestamp.valueOf(timeString);
            } catch (IllegalArgumentException ie) {

                ExceptionHandler.throwSQLException(
                        "Error_ResultSetDataTypeMismatch",
                        301, locale,
                        null);
            }
            break;
        }
        ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch",
                301, locale, null);
        return null;
    }

    /**
     * @param columnName
     * @return Timestamp
     * @throws SQLException
     * @see java.sql.ResultSet#getTimestamp(String)
     */
    public Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * @param columnIndex
     * @return java.sql.Timestamp
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getTimestamp(int, java.util.Calendar)
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException {
        Timestamp timestamp = getTimestamp(columnIndex);
        if (timestamp == null)
            return null;
        long adjustedTime = convertFromGMT(timestamp, cal);
        // new Timestamp(long) keeps only millisecond precision, so the original nanos are copied
        // back afterwards. A value of 123456789 would otherwise come out as 123000000.
        Timestamp adjustedTimestamp = new Timestamp(adjustedTime);

        adjustedTimestamp.setNanos(timestamp.getNanos());
        return adjustedTimestamp;
    }

    /**
     * @param columnName
     * @return java.sql.Timestamp
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getTimestamp(String, java.util.Calendar)
     */
    public Timestamp getTimestamp(String columnName, Calendar cal)
            throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    /**
     * Scroll-insensitive fits the navigation methods here, which move in both directions and jump
     * to absolute and relative positions.
     */
    public int getType() throws SQLException {
        return java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    /**
     * @param columnIndex
     * @return java.net.URL
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getURL(int)
     */
    public URL getURL(int columnIndex) throws SQLException {
        // The value is read before the type check, so wasNull() is updated even when a
        // non-DATALINK column is rejected. DATALINK values must already be URL instances for the
        // cast to succeed.
        Object value = this.getCurrentRecordValue(columnIndex - 1);
        if (metaData.getColumnType(columnIndex) != Types.DATALINK) {
            ExceptionHandler.throwSQLException(
                    "Error_ResultSetDataTypeMismatch",
                    301, locale, null);
        }
        if (value == null)
            return null;
        return (URL) value;
    }

    /**
     * @param columnName
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getURL(String)
     */
    public URL getURL(String columnName) throws SQLException {
        return getURL(findColumn(columnName));
    }

    /**
     * Unicode streams are deprecated.
     * 
     * @param columnIndex
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getUnicodeStream(int)
     * @deprecated
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Unicode streams are deprecated.
     * 
     * @param columnName
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getUnicodeStream(String)
     * @deprecated
     */
    public InputStream getUnicodeStream(String columnName) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null since warnings are not currently supported.
     * 
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#getWarnings()
     */
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    /**
     * Updatable ResultSet are not supported.
     * 
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#insertRow()
     */
    public void insertRow() throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#isAfterLast
     */
    public boolean isAfterLast() throws SQLException {
        // A closed result set answers false. Otherwise the wrapper's own flag is returned
        // unchanged.
        if (cursorWrapper != null)
            return cursorWrapper.isAfterLast();
        return false;
    }

    /**
     * @see java.sql.ResultSet#isBeforeFirst
     */
    public boolean isBeforeFirst() throws SQLException {
        // JDBC wants false for an empty result set, so hasRecords is checked first. Unlike the
        // other position queries, an SDK failure here answers false instead of raising an
        // SQLException.
        try {
            if (cursorWrapper == null || !cursorWrapper.hasRecords())
                return false;
            return cursorWrapper.isBeforeFirst();
        } catch (ReportSDKException re) {
            return false;
        }
    }

    /**
     * @see java.sql.ResultSet#isFirst
     */
    public boolean isFirst() throws SQLException {
        try {
            if (cursorWrapper == null)
                return false;
            // True only when the wrapper's zero-based record number is 0, which is JDBC row 1.
            return (cursorWrapper.getCurrentRecordNumber() == 0);
        } catch (ReportSDKException e) {
            ExceptionHandler.throwSQLException(e, 203);
        }
        return false;
    }

    /**
     * @see java.sql.ResultSet#isLast
     */
    public boolean isLast() throws SQLException {
        try {
            if (cursorWrapper == null)
                return false;
            // Without a known total, the method answers false rather than forcing a count. With a
            // known total of 10, only record number 9 is the last one.
            if( !cursorWrapper.getIsTotalRecordKnown())
                return false;
            
            int recordCount = cursorWrapper
                        .getRecordCount(new FetchedRecordCountInfo());
            return (cursorWrapper.getCurrentRecordNumber() == (recordCount - 1));
        } catch (ReportSDKException e) {
            ExceptionHandler.throwSQLException(e, 203);
        }
        return false;
    }

    /**
     * @see java.sql.ResultSet#last
     */
    public boolean last() throws SQLException {
        try {
            // Mirrors first(): an empty cursor answers false without moving, and otherwise the
            // method answers true once moveLast returns.
            if (cursorWrapper == null || !cursorWrapper.hasRecords())
                return false;
            else
                cursorWrapper.moveLast();
        } catch (ReportSDKException ex) {
            ExceptionHandler.throwSQLException(ex, 200);
        }
        return true;
    }

    /**
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#moveToCurrentRow()
     */
    public void moveToCurrentRow() throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#moveToInsertRow()
     */
    public void moveToInsertRow() throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#next
     */
    public boolean next() throws SQLException {
        // The tracked stream is closed before the move, since it refers to the row being left.
        // moveNext's result is returned as JDBC's answer to whether a row is now current.
        this.closePreviousInputStream();
        try {
            if (cursorWrapper == null)
                return false;
            else
                return cursorWrapper.moveNext();
        } catch (ReportSDKException ex) {
            ExceptionHandler.throwSQLException(ex, 200);
            return false;
        }
    }

    /**
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#previous()
     */
    public boolean previous() throws SQLException {
        // Unlike next(), this does not close the tracked stream; that happens on the next value
        // read.
        try {
            if (cursorWrapper == null)
                return false;
            else
                return cursorWrapper.movePrevious();
        } catch (ReportSDKException ex) {
            ExceptionHandler.throwSQLException(ex, 200);
            return false;
        }
    }

    /**
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#refreshRow()
     */
    public void refreshRow() throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#relative(int)
     */
    public boolean relative(int rows) throws SQLException {
        try {
            if (cursorWrapper == null)
                return false;
            // relative(0) does not move. It reports whether the cursor is on a row, as judged by
            // the wrapper's isEOF.
            if (rows == 0)
                return !(cursorWrapper.isEOF());
            int recordNumber = cursorWrapper.getCurrentRecordNumber();
            // When the record number is negative, the cursor is after the last record and the
            // total is known, the count replaces it as the position one past the end. With 10
            // records, relative(-1) then moves to 9 and relative(-3) to 7.
            if (recordNumber < 0 && cursorWrapper.isAfterLast()
                    && cursorWrapper.getIsTotalRecordKnown()) {
                recordNumber = cursorWrapper
                        .getRecordCount(new FetchedRecordCountInfo());
            }
            // Otherwise the offset is applied to the current zero-based position. From record 4,
            // relative(2) asks moveTo for 6, and relative(-5) asks for -1, the before-first slot.
            return cursorWrapper.moveTo(recordNumber + rows);
        } catch (ReportSDKException re) {
            ExceptionHandler.throwSQLException(re, 200);
        }
        return false;
    }

    /**
     * Updatable ResultSets are currently not supported.
     * 
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#rowDeleted()
     */
    public boolean rowDeleted() throws SQLException {
        // No row can ever change, so rowDeleted, rowInserted and rowUpdated always answer false.
        return false;
    }

    /**
     * Updatable ResultSets are currently not supported.
     * 
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#rowInserted()
     */
    public boolean rowInserted() throws SQLException {
        return false;
    }

    /**
     * Updatable ResultSets are currently not supported.
     * 
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#rowUpdated()
     */
    public boolean rowUpdated() throws SQLException {
        return false;
    }

    /**
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#setFetchDirection(int)
     */
    public void setFetchDirection(int direction) throws SQLException {
        // Even a direction hint that matches FETCH_FORWARD is refused with the read-only
        // exception.
        throwReadOnlyException();
    }

    /**
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#setFetchSize(int)
     */
    public void setFetchSize(int rows) throws SQLException {
        // Any fetch size is refused, including 0, the value that getFetchSize reports.
        throwReadOnlyException();
    }

    /**
     * java.sql.Array not supported.
     * 
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateArray(int, java.sql.Array)
     */
    public void updateArray(int columnIndex, Array x) throws SQLException {
        // This and each update method that follows throw before looking at the column or the
        // value, so an unknown column name is never reported by them.
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#updateArray(String, java.sql.Array)
     */
    public void updateArray(String columnName, Array x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateAsciiStream(int, java.io.InputStream, int)
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateAsciiStream(String, java.io.InputStream,
     *      int)
     */
    public void updateAsciiStream(String columnName, InputStream x, int length)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBigDecimal(int, java.math.BigDecimal)
     */
    public void updateBigDecimal(int columnIndex, BigDecimal x)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBigDecimal(String, java.math.BigDecimal)
     */
    public void updateBigDecimal(String columnName, BigDecimal x)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBinaryStream(int, java.io.InputStream, int)
     */
    public void updateBinaryStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBinaryStream(String, java.io.InputStream,
     *      int)
     */
    public void updateBinaryStream(String columnName, InputStream x, int length)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * java.sql.Blob not supported.
     * 
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBlob(int, java.sql.Blob)
     */
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#updateBlob(String, java.sql.Blob)
     */
    public void updateBlob(String columnName, Blob x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBoolean(int, boolean)
     */
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBoolean(String, boolean)
     */
    public void updateBoolean(String columnName, boolean x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateByte(int, byte)
     */
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateByte(String, byte)
     */
    public void updateByte(String columnName, byte x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBytes(int, byte[])
     */
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateBytes(String, byte[])
     */
    public void updateBytes(String columnName, byte[] x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateCharacterStream(int, java.io.Reader, int)
     */
    public void updateCharacterStream(int columnIndex, Reader x, int length)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param reader
     * @param length
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateCharacterStream(String, java.io.Reader,
     *      int)
     */
    public void updateCharacterStream(String columnName, Reader reader,
            int length) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * java.sql.Clob not supported.
     * 
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateClob(int, java.sql.Clob)
     */
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#updateClob(String, java.sql.Clob)
     */
    public void updateClob(String columnName, Clob x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateDate(int, java.sql.Date)
     */
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateDate(String, java.sql.Date)
     */
    public void updateDate(String columnName, Date x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateDouble(int, double)
     */
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateDouble(String, double)
     */
    public void updateDouble(String columnName, double x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateFloat(int, float)
     */
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateFloat(String, float)
     */
    public void updateFloat(String columnName, float x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateInt(int, int)
     */
    public void updateInt(int columnIndex, int x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateInt(String, int)
     */
    public void updateInt(String columnName, int x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateLong(int, long)
     */
    public void updateLong(int columnIndex, long x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateLong(String, long)
     */
    public void updateLong(String columnName, long x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateNull(int)
     */
    public void updateNull(int columnIndex) throws SQLException {
        // Setting a column to null is refused the same way as any other write.
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateNull(String)
     */
    public void updateNull(String columnName) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateObject(int, java.lang.Object)
     */
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateObject(String, java.lang.Object)
     */
    public void updateObject(String columnName, Object x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @param scale
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateObject(int, java.lang.Object, int)
     */
    public void updateObject(int columnIndex, Object x, int scale)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @param scale
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateObject(String, java.lang.Object, int)
     */
    public void updateObject(String columnName, Object x, int scale)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * java.sql.Ref not supported.
     * 
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateRef(int, java.sql.Ref)
     */
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#updateRef(String, java.sql.Ref)
     */
    public void updateRef(String columnName, Ref x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateRow()
     */
    public void updateRow() throws SQLException {
        // updateRow throws the read-only exception just as the per-column updates do, so no
        // pending change can exist to commit.
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateShort(int, short)
     */
    public void updateShort(int columnIndex, short x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateShort(String, short)
     */
    public void updateShort(String columnName, short x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateString(int, String)
     */
    public void updateString(int columnIndex, String x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateString(String, String)
     */
    public void updateString(String columnName, String x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnIndex
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateTime(int, java.sql.Time)
     */
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @param columnName
     * @param x
     * @throws java.sql.SQLException
     * @see java.sql.ResultSet#updateTime(String, java.sql.Time)
     */
    public void updateTime(String columnName, Time x) throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#updateTimestamp(int, java.sql.Timestamp)
     */
    public void updateTimestamp(int columnIndex, Timestamp x)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#updateTimestamp(String, java.sql.Timestamp)
     */
    public void updateTimestamp(String columnName, Timestamp x)
            throws SQLException {
        throwReadOnlyException();
    }

    /**
     * @see java.sql.ResultSet#wasNull()
     */
    public boolean wasNull() throws SQLException {
        // Reflects the last getCurrentRecordValue call, which every value getter makes. Before any
        // read it is false, and navigation does not reset it.
        return lastValueNull;
    }

    // JDBC 4 methods: updates are read-only errors as above, the N-getters read like their plain
    // kin, and the types not supported above (RowId, NClob, SQLXML, typed getObject) are not
    // supported either.

    public int getHoldability() throws SQLException {
        // No transaction ever commits this result set, so it stays open as a held cursor.
        return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean isClosed() throws SQLException {
        // close() clears the cursor wrapper.
        return cursorWrapper == null;
    }

    /**
     * Both wrapper queries throw for every class passed, ResultSet itself included.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(columnLabel);
    }

    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    /**
     * Typed getObject throws for every class. The by-name variant still resolves the column first,
     * so an unknown name reports the column error instead.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw new UnsupportedOperationException();
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    /**
     * The JDBC 4 stream, reader and length-taking update overloads all share the read-only
     * refusal, and none of them reads its argument.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throwReadOnlyException();
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throwReadOnlyException();
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throwReadOnlyException();
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throwReadOnlyException();
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNClob(String columnLabel, java.sql.NClob nClob) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNString(int columnIndex, String nString) throws SQLException {
        throwReadOnlyException();
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        throwReadOnlyException();
    }

    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        throwReadOnlyException();
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException {
        throwReadOnlyException();
    }

    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws SQLException {
        // Like every other update method, this throws UnsupportedOperationException rather than
        // SQLException, whatever the column and value are.
        throwReadOnlyException();
    }
}
