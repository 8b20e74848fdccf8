package com.torvevia.publisher.dynamicrecipients.rebean;

import com.torvevia.rebean.internal.util.Strings;
import com.torvevia.rebean.wi.DataProvider;
import com.torvevia.rebean.wi.Recordset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.TimeZone;

/**
 * This is a read-only implementation of the java.sql.ResultSet interface over the recordset of a
 * ReBean data provider.
 */
public class REResultSet implements ResultSet
{

    private REResultSetMetaData metaData = null;
    private DataProvider dataProvider = null;
    private Recordset recordset = null;
    private InputStream previousInputStream = null;
    private Locale locale = null;
    private boolean isLastCellValueNull = false;
    /**
     * Created lazily by getColumnNameIndexMap(); it caches name-to-index lookups that findColumn
     * has resolved.
     */
    private HashMap columnNameIndexMap = null;
    /**
     * Starts true so that the first next() lands on row 0 without advancing the recordset.
     */
    private boolean isBeforeFirst = true;
    private boolean isAfterLast = false;

    /**
     * Constructor for REResultSet
     *
     * @param metaData
     * @param dataProvider
     * @param locale
     */
    public REResultSet(REResultSetMetaData metaData, DataProvider dataProvider, Locale locale)
    {
        this.metaData = metaData;
        // A null data provider leaves the recordset null. Cursor methods then return false or 0,
        // and getters return null or 0 instead of failing.
        if (null != dataProvider)
        {
            this.dataProvider = dataProvider;
            // Only result 0 of the data provider is exposed by this ResultSet.
            this.recordset = this.dataProvider.getResult(0);
        }
        this.locale = locale;
    }

    /**
     * Method absolute.  This method will move the cursor to an absolute position in the ResultSet.
     * If the index is positive, it is treated as a 1-based index from the beginning of the ResultSet.
     * If the index is negative, it is a 1-based index starting from the back of the ResultSet.  So, -1
     * would indicate last element, -2 would be the 2nd from last element, etc.
     * @param row the index to move the cursor to.
     * @throws SQLException
     *
     */
    public boolean absolute(int row) throws SQLException
    {
        boolean result = false;
        // The recordset is null after close() or when no data provider was given.
        if (null == recordset)
        {
            result = false;
        }
        else if (0 > row)
        {
            if (null == dataProvider)
            {
                result = false;
            }
            else
            {
                // Negative rows count back from the end. With 10 rows, -1 gives the 0-based row 9
                // and -2 gives row 8.
                recordset.last();
                int rowCount = dataProvider.getRowCount();
                // rowCount plus a negative row is already a 0-based position, so no further
                // decrement is applied here, unlike the positive branch.
                row = rowCount + row;
                recordset.setRow(row);
                isBeforeFirst = false;
                isAfterLast = false;
                result = true;
            }
        }
        else
        {
            // Row 0 means before the first row in JDBC. The recordset is put at position 0 and the
            // flag records that the cursor is not on it.
            if (0 == row)
            {
                //indicate that the cursor has moved before the first record.
                isBeforeFirst = true;
                isAfterLast = false;
            }
            else
            {
                // Converts the 1-based JDBC row to the recordset's 0-based row. For example,
                // absolute(3) becomes setRow(2).
                row--;
                isBeforeFirst = false;
                isAfterLast = false;
            }
            recordset.setRow(row);
            result = true;
        }

        return result;
    }

    /**
     * Method afterLast.  This operation is not supported.
     * @throws SQLException
     *
     */
    public void afterLast() throws SQLException
    {
        throw new UnsupportedOperationException();

    }

    /**
     * Method beforeFirst.  This method will move the cursor before the first record in the ResultSet.
     * @throws SQLException
     *
     */
    public void beforeFirst() throws SQLException
    {
        if (null == recordset)
        {
            return;
        }
        else
        {
            // The recordset cannot sit before its first row, so it is parked on row 0.
            // isBeforeFirst makes the next next() return that row without advancing.
            recordset.first();
            isBeforeFirst = true;
            isAfterLast = false;
        }
    }

    public void cancelRowUpdates() throws SQLException
    {
        throwReadOnlyException();        
    }

    public void clearWarnings() throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method close.
     */
    public void close()
    {
        // After close(), recordset is null, so cursor methods return false and getters return null
        // or 0. findColumn is the exception: it dereferences the recordset on a cache miss.
        metaData = null;
        dataProvider = null;
        recordset = null;
    }

    public void deleteRow() throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method findColumn.  This method returns the index of the column with the specified name.
     * @param columnName
     * @return int - the 1-based index of the column with the corresponding name; an error is raised if not found.
     * @throws SQLException
     *
     */
    public int findColumn(String columnName) throws SQLException
    {
        int foundIndex = -1;
        // Null and empty names are both rejected, with the same error used for an unknown column.
        if (null == Strings.nullForEmpty(columnName))
        {
            Object[] errorArgs = new Object[1];
            errorArgs[0] = columnName;            
            ExceptionHandler.throwSQLException("Error_ResultSetInvalidColumn", ExceptionHandler.ERR_RESULTSET_INVALID_COLUMN, locale, errorArgs);
        }
        
        // Only successful lookups are cached, so each repeated unknown name scans all columns
        // again.
        HashMap columnMap = getColumnNameIndexMap();
        
        Integer index = (Integer)columnMap.get(columnName);
        if (index != null)
        {
            foundIndex = index.intValue();
        }
        else
        {
        	// Linear, case-sensitive scan over the recordset's 0-based column names. If names
        	// repeat, the first match wins.
        	for (int i = 0; i < recordset.getColumnCount(); ++i)
        	{
        		if (columnName.equals(recordset.getColumnName(i)))
        		{
        			// Stores and returns the 1-based JDBC index. The column at recordset position
        			// 0 is returned as 1.
        			foundIndex = i+1;
        			break;
        		}
        	}
        
        	if(foundIndex == -1)
        	{
        		Object[] errorArgs = new Object[1];
        		errorArgs[0] = columnName;
        		ExceptionHandler.throwSQLException("Error_ResultSetInvalidColumn", ExceptionHandler.ERR_RESULTSET_INVALID_COLUMN, locale, errorArgs);
        	}
	        
        	columnMap.put(columnName, new Integer(foundIndex));
        }
        
        return foundIndex;        
    }


    /**
     * Method first.  This method will move the cursor to the first record in the ResultSet.
     * @throws SQLException
     *
     */
    public boolean first() throws SQLException
    {
        // An empty provider has no first row to move to.
        if (null == recordset || 0 == dataProvider.getRowCount())
        {
            return false;
        }
        else
        {
            // Skips repositioning when the recordset is already on its first row.
            if (!recordset.isFirst())
            {
                recordset.first();
            }
            // Clearing isBeforeFirst makes getRow() report the actual row, 1, instead of 0.
            isBeforeFirst = false;
            isAfterLast = false;
            return true;
        }
    }

    /**
     * Method getArray.  This feature is not supported.
     * @param i
     * @throws SQLException
     *
     */
    public Array getArray(int i) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getArray.  This feature is not supported.
     * @param colName
     * @throws SQLException
     *
     */
    public Array getArray(String colName) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getAsciiStream(int)
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        // Only string-typed columns can be read as streams; getCellObjectAsStream raises a type
        // mismatch for other types.
        return getCellObjectAsStream(columnIndex, "US-ASCII");
    }

    /* (non-Javadoc)
     * @see java.sql.ResultSet#getAsciiStream(java.lang.String)
     */
    public InputStream getAsciiStream(String columnName) throws SQLException
    {
        return getCellObjectAsStream(findColumn(columnName), "US-ASCII");
    }

    /**
     * Method getBigDecimal.
     * @param columnIndex
     * @throws SQLException
     *
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        BigDecimal bdValue = null;
        Object cellObj = getCurrentRecordValue(columnIndex);
        if (null == cellObj)
        {
            return null;
        }
        
        try
        {
        	// Parses the cell's text rather than converting the number type directly. This accepts
        	// both Number cells and numeric strings; surrounding whitespace is trimmed first.
        	bdValue = new BigDecimal(cellObj.toString().trim());
        }
        catch (NumberFormatException e)
        {
        	ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);        	
        }
        return bdValue;
    }

     /**
      * Method getBigDecimal.
      * @param columnName
      * @throws SQLException
      *
      */
     public BigDecimal getBigDecimal(String columnName) throws SQLException
     {
         return getBigDecimal(findColumn(columnName));
     }

     /**
      * Method getBigDecimal. Deprecated in JDBC 2.0 api - not supported.
      * @param columnIndex
      * @param scale
      * @throws SQLException
      *
      */
     public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getBigDecimal. Deprecated in JDBC 2.0 api - not supported.
      * @param columnName
      * @param scale
      * @throws SQLException
      *
      */
     public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getBinaryStream.  Binary streams are not supported; this method always returns null.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public InputStream getBinaryStream(int columnIndex) throws SQLException
     {
         return null;
     }

     /**
      * Method getBinaryStream.  Binary streams are not supported; this method always returns null.
      * @param columnName
      * @throws SQLException
      *
      */
     public InputStream getBinaryStream(String columnName) throws SQLException
     {
         return getBinaryStream(findColumn(columnName));
     }

     /**
      * Method getBlob.  This operation is not supported.
      * @param i
      * @throws SQLException
      *
      */
     public Blob getBlob(int i) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getBlob.  This operation is not supported.
      * @param colName
      * @throws SQLException
      *
      */
     public Blob getBlob(String colName) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getBoolean.  This method will always raise a data type mismatch error.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public boolean getBoolean(int columnIndex) throws SQLException
     {
         // Boolean conversion is not offered for any column type. The return is only reached if
         // throwSQLException returns normally.
         ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
         return false;
     }

     /**
      * Method getBoolean.  This method will always raise a data type mismatch error.
      * @param columnName
      * @throws SQLException
      *
      */
     public boolean getBoolean(String columnName) throws SQLException
     {
         ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
         return false;
     }

     /**
      * Method getByte.  This method returns the value of the cell as a byte from the current row.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public byte getByte(int columnIndex) throws SQLException
     {
         Object obj = getCurrentRecordValue(columnIndex);
         if (null == obj)
         {
             // A null cell yields 0, following JDBC convention. wasNull() tells this apart from a
             // real 0.
             return 0;
         }

         byte byteVal = 0;
         try
         {
             //unwrap the value and looking for a number
        	 byteVal = Byte.parseByte(obj.toString().trim());
         }
         catch (NumberFormatException e)
         {
             ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
         }
         return byteVal;
     }

     /**
      * Method getByte.  This method returns the value of the cell specified by the input
      * columnName from the current row.
      * @param columnName
      * @throws SQLException
      *
      */
     public byte getByte(String columnName) throws SQLException
     {
         return getByte(findColumn(columnName));
     }

     /**
      * Method getBytes.  This method is not supported.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public byte[] getBytes(int columnIndex) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getBytes.  This method is not supported.
      * @param columnName
      * @throws SQLException
      *
      */
     public byte[] getBytes(String columnName) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getCharacterStream.  This method returns a Reader for the character value in the
      * cell at the specified index.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public Reader getCharacterStream(int columnIndex) throws SQLException
     {
	Object obj = getCurrentRecordValue(columnIndex);
        if (null == obj)
        {
            return null;
        }

        Reader reader = null;
        // A Reader is only produced for CHAR, VARCHAR and LONGVARCHAR columns. Non-null cells of
        // any other type return null rather than raising an error.
        int columnType = metaData.getColumnType(columnIndex);
        if (isString(columnType))
        {
            //unwrap and get the string and return a StringReader for the value
            reader = new StringReader(obj.toString());
        }

        return reader;
     }

     /**
      * Method getCharacterStream.  This method returns a Reader for the value in the cell
      * specified by the input columnName from the current row.
      * @param columnName
      * @throws SQLException
      *
      */
     public Reader getCharacterStream(String columnName) throws SQLException
     {
         return getCharacterStream(findColumn(columnName));
     }

     /**
      * Method getClob.  This operation is not supported.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public Clob getClob(int columnIndex) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getClob.  This operation is not supported.
      * @param colName
      * @throws SQLException
      *
      */
     public Clob getClob(String colName) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getConcurrency.  This method return the concurrency type of the ResultSet - which
      * for this driver is only CONCUR_READ_ONLY.
      * @throws SQLException
      *
      */
     public int getConcurrency() throws SQLException
     {
         return ResultSet.CONCUR_READ_ONLY;
     }

     /**
      * Method getCursorName.  This operation is not supported and raises a read-only error.
      * @throws SQLException
      *
      */
     public String getCursorName() throws SQLException
     {
         ExceptionHandler.throwSQLException("Error_ResultSetReadOnly", ExceptionHandler.ERR_RESULTSET_READONLY, locale, null);
         return null;
     }

     /**
      * Method getDate.  This method returns the date value in the cell at the specified index.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public Date getDate(int columnIndex) throws SQLException
     {
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
         {
             return null;
         }

         Date dateVal = null;
         //get the SQL type at the specified index
         int columnType = metaData.getColumnType(columnIndex);
         // The conversion path depends on the SQL type reported by the metadata, not on the cell's
         // runtime class.
         switch (columnType)
         {
         case Types.DATE:
             // if the type is a date, then the object will be unwrapped to a java
             // Date type.
             if (cellObj instanceof java.util.Date)
             {
                 // Time-of-day components of a java.util.Date are carried into the java.sql.Date
                 // unchanged.
                 long time = ((java.util.Date)cellObj).getTime();
                 dateVal = new Date(time);
                 break;
             }
             // dates may also be stored as Calendar objects
             if (cellObj instanceof Calendar)
             {
                 long timeInMillis = ((Calendar)cellObj).getTimeInMillis();
                 dateVal = new Date(timeInMillis);
                 break;
             }
             // any other value is parsed as a string
         case Types.VARCHAR:
             //might be in yyyy-[m]m-[d]d format - do string parsing here to convert
             //if a String is detected.
             String dateStr = cellObj.toString().trim();
             //try date format first - yyyy-[m]m-[d]d
             try
             {
                 // Date.valueOf only accepts yyyy-[m]m-[d]d. Anything else falls back to the JVM
                 // default locale's short date format, not the locale field.
                 dateVal = Date.valueOf(dateStr);
             }
             catch (IllegalArgumentException iae)
             {
                 // The short-format fallback depends on the JVM default locale. The same string
                 // can therefore parse differently, or fail, on another machine.
                 DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                 try
                 {
                     java.util.Date javaDate = dateFormat.parse(dateStr);
                     dateVal = new Date(javaDate.getTime());
                 }
                 catch (ParseException e)
                 {
                     ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
                 }
             }
             break;
         // Numeric and other non-date, non-VARCHAR columns are always a type mismatch, even if
         // their text looks like a date.
         default:
             ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
         }

         return dateVal;
     }

     /**
      * Method getDate.  This method returns the date value of the cell specified
      * by the input param columnName.
      * @param columnName
      * @throws SQLException
      *
      */
     public Date getDate(String columnName) throws SQLException
     {
         return getDate(findColumn(columnName));
     }

     /**
      * Method getDate.  This method returns the date value of the cell at the specified index,
      * shifted by the raw offset of the calendar's time zone.
      * @param columnIndex
      * @param cal
      * @throws SQLException
      *
      */
     public Date getDate(int columnIndex, Calendar cal) throws SQLException
     {
         Date date = getDate(columnIndex);
         if (null == date)
         {
             return null;
         }
         // The calendar is used only for its raw time-zone offset; daylight saving is not applied.
         // For example, with cal in UTC+2, 00:00 UTC becomes 02:00.
         long timeFromGMT = convertFromGMT(date, cal);
         return new Date(timeFromGMT);
     }

     /**
      * Method getDate.  This method returns the date value of the cell specified by colName,
      * shifted by the raw offset of the calendar's time zone.
      * @param colName
      * @param cal
      * @throws SQLException
      *
      */
     public Date getDate(String colName, Calendar cal) throws SQLException
     {
         return getDate(findColumn(colName), cal);
     }

     /**
      * Method getDouble.  This method returns a double value of the cell specified by the
      * columnIndex param.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public double getDouble(int columnIndex) throws SQLException
     {
        Object cellObj = getCurrentRecordValue(columnIndex);
        if (null == cellObj)
        {
            return 0;
        }

        double doubleVal = 0.0;        
        // Double cells are taken directly. Other Number types go through their text form, so a
        // BigDecimal like 1E+3 still parses as 1000.0.
        if (cellObj instanceof Double)
        {
        	doubleVal = ((Double)cellObj).doubleValue();
        }
        else
        {
	        try
	        {
	            doubleVal = Double.parseDouble(cellObj.toString().trim());
	        }
	        catch (NumberFormatException e)
	        {
	            ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
	        }
        }
        return doubleVal;
     }

     /**
      * Method getDouble.  This method returns the double value of the cell specified by the
      * columnName param.
      * @param columnName
      * @throws SQLException
      *
      */
     public double getDouble(String columnName) throws SQLException
     {
         return getDouble(findColumn(columnName));
     }

     /**
      * Method getFetchDirection.  This method returns the fetch direction of this ResultSet,
      * which for this driver is FETCH_FORWARD.
      * @throws SQLException
      *
      */
     public int getFetchDirection() throws SQLException
     {
         // The direction is fixed; setFetchDirection is rejected as a read-only operation.
         return ResultSet.FETCH_FORWARD;
     }

     /**
      * Method getFetchSize.  This method returns the fetch size hint used by this driver - which
      * is not used and returns 0.
      * @throws SQLException
      *
      */
     public int getFetchSize() throws SQLException
     {
         //no fetch size hint is used
         return 0;
     }

     /**
      * Method getFloat.  This method returns the float representation of the cell at the
      * specified index.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public float getFloat(int columnIndex) throws SQLException
     {
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
         {
             return 0;
         }

         float floatVal = 0.0f;
         Number numberVal = null;
         if (cellObj instanceof Number)
         {
             numberVal = (Number)cellObj;
             // Any Number type narrows with floatValue, so a double beyond float range becomes
             // Infinity rather than an error.
             floatVal = numberVal.floatValue();
         }
         else
         {
             //might be a string value - which will be parsed into a float object
             try
             {
                 //try to parse the string value
                 floatVal = Float.parseFloat(cellObj.toString().trim());
             }
             catch (NumberFormatException e)
             {
                 ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
             }
         }

        return floatVal;
     }

     /**
      * Method getFloat.  This method returns the float representation of the cell specified by the input param
      * columnName.
      * @param columnName
      * @throws SQLException
      *
      */
     public float getFloat(String columnName) throws SQLException
     {
         return getFloat(findColumn(columnName));
     }

     /**
      * Method getInt.  This method returns the int representation of the cell specified by the input param
      * columnIndex.  If the type of the cell is a number object as defined by the java.lang.Number class, it
      * will return the number value as an int.  If it is a string object, it will converted to an int value if
      * possible.  If the string is not in a valid format, an error will be raised.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public int getInt(int columnIndex) throws SQLException
     {
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
         {
             return 0;
         }
         
         int intVal = 0;
         Number numberVal = null;
         if (cellObj instanceof Number)
         {
             numberVal = (Number)cellObj;
             // intValue truncates and may wrap. For example, 3.9 gives 3, and a long above
             // Integer.MAX_VALUE wraps around.
             intVal = numberVal.intValue();
         }
         else
         {
             //might be a string value - which will be parsed into an int object
             try
             {
                 //try to parse the string value
                 intVal = Integer.parseInt(cellObj.toString().trim());
             }
             catch (NumberFormatException e)
             {
                 ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
             }
         }

        return intVal;
     }

     /**
      * Method getInt.  This method returns the int representation of the cell at the specified column name.
      * If the type of the cell is a number object as defined by the java.lang.Number class, it
      * will return the number value as an int.  If it is a string object, it will converted to an int value if
      * possible.  If the string is not in a valid format, an error will be raised.
      * @param columnName
      * @throws SQLException
      *
      */
     public int getInt(String columnName) throws SQLException
     {
         return getInt(findColumn(columnName));
     }

     /**
      * Method getLong.  This method returns the long representation of the cell at the specified index.
	  * If the type of the cell is a number object as defined by the java.lang.Number class, it
	  * will return the number value as a long.  If it is a string object, it will converted to a long value if
	  * possible.  If the string is not in a valid format, an error will be raised.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public long getLong(int columnIndex) throws SQLException
     {
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
         {
             return 0;
         }         
         long longVal = 0;
         Number numberVal = null;
         if (cellObj instanceof Number)
         {
             numberVal = (Number)cellObj;
             // longValue truncates fractional Numbers. A Double cell holding 7.8 gives 7.
             longVal = numberVal.longValue();
         }
         else
         {
			 //might be a string value - which will be parsed into a long object
			 try
			 {
			 	//try to parse the string value
			 	longVal = Long.parseLong(cellObj.toString().trim());
			 }
			 catch (NumberFormatException e)
			 {
			 	ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
			 }
         }

         return longVal;
     }

     /**
      * Method getLong.  This method returns the long representation of the cell specified by the input param
      * columnName.  If the type of the cell is a number object as defined by the java.lang.Number class, it
      * will return the number value as a long.  If it is a string object, it will converted to a long value if
      * possible.  If the string is not in a valid format, an error will be raised.
      * @param columnName
      * @throws SQLException
      *
      */
     public long getLong(String columnName) throws SQLException
     {
         return getLong(findColumn(columnName));
     }

     /**
      * Method getMetaData.  This method returns the ResultSetMetaData instance associated with this ResultSet.
      * @throws SQLException
      *
      */
     public ResultSetMetaData getMetaData() throws SQLException
     {
         return metaData;
     }

     /**
      * Method getObject.  This method returns the object representation of the cell specified by the input
      * param columnIndex.  String types are returned as strings, float and double types as Double objects
      * and date types as java.sql.Date objects.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public Object getObject(int columnIndex) throws SQLException
     {
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
         {
             return null;
         }

         //get the type of the data at the specified index and convert to double or Date if needed.
         int columnType = metaData.getColumnType(columnIndex);
         // String, date and floating types are normalised. Every other type returns the
         // recordset's object as-is.
         switch (columnType)
         {
         case Types.LONGVARCHAR:
         case Types.CHAR:
         case Types.VARCHAR:
             //return the unwrapped object as a String for now.
             cellObj = getString(columnIndex);
             break;
         case Types.DATE:
             //return the date after converting it to a java.sql.Date representation.
            cellObj = getDate(columnIndex);
            break;
         case Types.FLOAT:
         case Types.DOUBLE:
             //return the unwrapped object as a double value object for now (any currency info is lost)
             cellObj = new Double(getDouble(columnIndex));
             break;
         default:
             //return the unwrapped object (just the way it comes) for any unknown types.
         }
         
         return cellObj;
     }

     /**
      * Method getObject.  This method retrieves the Object representation of the cell value specified by the
      * input colName.  String types are returned as strings, float and double types as Double objects
      * and date types as java.sql.Date objects.
      * @param colName
      * @throws SQLException
      *
      */
     public Object getObject(String colName) throws SQLException
     {
         return getObject(findColumn(colName));
     }

     /**
      * Method getObject.  This method converts the cell value to the class mapped in the input map to the
      * name of the column's SQL type.  Returns null if no class is mapped; unknown classes fall back to
      * getObject(int).
      * @param columnIndex
      * @param map
      * @throws SQLException
      *
      */
     public Object getObject(int columnIndex, Map map) throws SQLException
     {
         Object cellObj = null;
         // The first read also sets wasNull for the null case. The converting getters below read
         // the cell again.
         if (getCurrentRecordValue(columnIndex) == null)
         {
             return null;
         }

         int columnType = metaData.getColumnType(columnIndex);
         // The map is keyed by the SQL type name from REResultSetMetaData.convertSQLTypesToString,
         // not by the Java class name.
         Class destClass = (Class)map.get(REResultSetMetaData.convertSQLTypesToString(columnType));

         String className = null;

         // An unmapped type returns null rather than falling back to getObject(int). Callers
         // cannot tell this apart from a null cell.
         if (destClass == null)
         {
             return null;
         }
         else
         {
             className = destClass.getName();
         }

         // Class names are compared case-insensitively against the fully qualified names of the
         // supported classes.
         if (className.equalsIgnoreCase(java.lang.String.class.getName()))
         {
             return getString(columnIndex);
         }
         else if(className.equalsIgnoreCase(java.math.BigDecimal.class.getName()))
         {
             return getBigDecimal(columnIndex);
         }
         else if(className.equalsIgnoreCase(java.lang.Boolean.class.getName()))
         {
             // getBoolean always raises a type mismatch, so mapping a type to Boolean never yields
             // a value.
             return getBoolean(columnIndex);
         }
         else if(className.equalsIgnoreCase(java.lang.Byte.class.getName()))
         {
             return new Byte(getByte(columnIndex));
         }
         else if(className.equalsIgnoreCase(java.lang.Short.class.getName()))
         {
             return new Short(getShort(columnIndex));
         }
         else if(className.equalsIgnoreCase(java.lang.Integer.class.getName()))
         {
             return new Integer(getInt(columnIndex));
         }
         else if(className.equalsIgnoreCase(java.lang.Long.class.getName()))
         {
             return new Long(getLong(columnIndex));
         }
         else if(className.equalsIgnoreCase(java.lang.Float.class.getName()))
         {
             return new Float(getFloat(columnIndex));
         }
         else if(className.equalsIgnoreCase(java.lang.Double.class.getName()))
         {
             return new Double(getDouble(columnIndex));
         }
         else if(className.equalsIgnoreCase(java.sql.Date.class.getName()))
         {
             return getDate(columnIndex);
         }
         else if(className.equalsIgnoreCase(java.sql.Time.class.getName()))
         {
             return getTime(columnIndex);
         }
         else if(className.equalsIgnoreCase(java.sql.Timestamp.class.getName()))
         {
             return getTimestamp(columnIndex);
         }
         else
         {
             // Mapped classes outside the list above get the same default conversion as
             // getObject(int).
             cellObj = getObject(columnIndex);
         }

         return cellObj;
     }

     /**
      * Method getObject.  This method converts the cell value specified by colName to the class mapped in
      * the input map to the name of the column's SQL type.
      * @param colName
      * @param map
      * @throws SQLException
      *
      */
     public Object getObject(String colName, Map map) throws SQLException
     {
         return getObject(findColumn(colName), map);
     }

     /**
      * Method getRef.  This operation is not supported.
      * @param i
      * @throws SQLException
      *
      */
     public Ref getRef(int i) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getRef.  This operation is not supported.
      * @param colName
      * @throws SQLException
      *
      */
     public Ref getRef(String colName) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getRow.  This method returns the 1-based index of the current row, or 0 if the cursor is
      * before the first row.
      * @throws SQLException
      *
      */
     public int getRow() throws SQLException
     {
         int row = 0;
         if (null == recordset)
         {
             row = 0;
         }
         else if (isBeforeFirst)
         {
             // While before the first row, the recordset is actually on row 0, so its position
             // must not be reported.
             row = 0;
         }
         else
         {
             //need to add 1 to convert to 1-based index
             row = recordset.getRow() + 1;
         }

         return row;
     }

     /**
      * Method getShort.  This method returns the short representation of the cell at the
      * specified index. If the type of the cell is a number object as defined by the java.lang.Number class, it
      * will return the number value as a short.  If it is a string object, it will converted to a short value if
      * possible.  If the string is not in a valid format, an error will be raised.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public short getShort(int columnIndex) throws SQLException
     {
        Object cellObj = getCurrentRecordValue(columnIndex);
        if (cellObj == null)
        {
            return 0;
        }
        
        short shortVal = 0;
        Number numberVal = null;
        if (cellObj instanceof Number)
        {
            numberVal = (Number)(cellObj);
            // shortValue narrows and may wrap. For example, 40000 becomes -25536.
            shortVal = numberVal.shortValue();
        }
        else
        {
            //might be a string value - which will be parsed into a short object
            try
            {
                //try to parse the string value
                shortVal = Short.parseShort(cellObj.toString().trim());
            }
            catch (NumberFormatException nfe)
            {
                ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
            }
        }
        return shortVal;
     }

     /**
      * Method getShort.  This method returns the short representation of the cell specified by the input param
      * columnName.  If the type of the cell is a number object as defined by the java.lang.Number class, it
      * will return the number value as a short.  If it is a string object, it will converted to a short value if
      * possible.  If the string is not in a valid format, an error will be raised.
      * @param columnName
      * @throws SQLException
      *
      */
     public short getShort(String columnName) throws SQLException
     {
         return getShort(findColumn(columnName));
     }

     /**
      * Method getStatement.  This method always returns null,  currently not supported.
      * @throws SQLException
      *
      */
     public Statement getStatement() throws SQLException
     {
         return null;
     }

     /**
      * Method getString.  This method returns the String representation of the cell specified by the input param
      * columnIndex.  Each type will be converted to a String based on the default string format for the data type.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public String getString(int columnIndex) throws SQLException
     {
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
        {
            return null;
        }

        // Uses the cell object's own toString, so the format depends on the cell's Java type
        // rather than the locale field.
        return cellObj.toString();
     }

     /**
      * Method getString.  This method returns the String representation of the cell specified by input param
      * columnName.  Each type will be converted to a String based on the default string format for the data type.
      * @param columnName
      * @throws SQLException
      *
      */
     public String getString(String columnName) throws SQLException
     {
         return getString(findColumn(columnName));
     }

     /**
      * Method getTime.  This method returns the time representation of the cell specified by the input param
      * columnIndex.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public Time getTime(int columnIndex) throws SQLException
     {
         Time timeVal = null;
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
         {
             return null;
         }

         //get the SQLType at this index to determine how to convert the type
         int columnType = metaData.getColumnType(columnIndex);
         switch (columnType)
         {
         // Unlike getDate, a Calendar cell in a DATE column is not converted directly; its
         // toString text is parsed and will usually fail.
         case Types.DATE:
             //get java date from object and convert to timeVal
             if (cellObj instanceof java.util.Date)
             {
                 long time = ((java.util.Date)cellObj).getTime();
                 // The whole instant is kept in the Time, including the date part, not just the
                 // time of day.
                 timeVal = new Time(time);
                 break;
             }
             // any other value is parsed as a string
         case Types.LONGVARCHAR:
         case Types.CHAR:
         case Types.VARCHAR:
             //might be stored in HH:mm:ss format - do string parsing here to convert
             //if a String is detected.
             String timeStr = cellObj.toString().trim();
             //try time format first - HH:mm:ss
             try
             {
                 // Time.valueOf only accepts hh:mm:ss. Other text falls back to the JVM default
                 // locale's time format.
                 timeVal = Time.valueOf(timeStr);
             }
             catch (IllegalArgumentException iae)
             {
                 // Parsing a time-only string puts it on the epoch date, so only the time of day
                 // is meaningful.
                 DateFormat timeFormat = DateFormat.getTimeInstance();
                 try
                 {
                     java.util.Date javaDate = timeFormat.parse(timeStr);
                     timeVal = new Time(javaDate.getTime());
                 }
                 catch (ParseException e)
                 {
                     ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
                 }
             }
             break;
         default:
             ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
         }

         return timeVal;
     }

     /**
      * Method getTime.  This method returns the time representation of the cell specified by the input param
      * columnName.
      * @param columnName
      * @throws SQLException
      *
      */
     public Time getTime(String columnName) throws SQLException
     {
         return getTime(findColumn(columnName));
     }

     /**
      * Method getTime.  This method returns the time value of the cell at the specified index,
      * shifted by the raw offset of the calendar's time zone.
      * @param columnIndex
      * @param cal
      * @throws SQLException
      *
      */
     public Time getTime(int columnIndex, Calendar cal) throws SQLException
     {
         Time time = getTime(columnIndex);
         if (null == time)
         {
             return null;
         }
         long timeFromGMT = convertFromGMT(time, cal);
         return new Time(timeFromGMT);
     }

     /**
      * Method getTime.  This method returns the time value of the cell specified by colName,
      * shifted by the raw offset of the calendar's time zone.
      * @param colName
      * @param cal
      * @throws SQLException
      *
      */
     public Time getTime(String colName, Calendar cal) throws SQLException
     {
         return getTime(findColumn(colName), cal);
     }

     /**
      * Method getTimestamp.  This method returns the time stamp representation of the cell at the specified index.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public Timestamp getTimestamp(int columnIndex) throws SQLException
     {
         Timestamp timestampVal = null;
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
         {     
             return null;
         }

        //get the SQLType at this index to determine how to convert the type
        int columnType = metaData.getColumnType(columnIndex);
        switch (columnType)
        {
        // A DATE cell yields a Timestamp with the full millisecond instant of the Date or
        // Calendar.
        case Types.DATE:      
        	if (cellObj instanceof java.util.Date)
            {
                long time = ((java.util.Date)cellObj).getTime();
                timestampVal = new Timestamp(time);
                break;
            }
            // dates may also be stored as Calendar objects
            if (cellObj instanceof Calendar)
            {
                long timeInMillis = ((Calendar)cellObj).getTimeInMillis();
                timestampVal = new Timestamp(timeInMillis);
                break;
            }
            // any other value is parsed as a string
        case Types.VARCHAR:
        	//might be stored in yyyy-mm-dd hh:mm:ss[.f...] format - do string parsing here to convert
        	//if a String is detected.
        	String timeStampStr = cellObj.toString().trim();
             //try time stamp format first
             try
             {
                 // Timestamp.valueOf requires yyyy-mm-dd hh:mm:ss[.f...]. There is no locale
                 // fallback, unlike getDate and getTime.
                 timestampVal = Timestamp.valueOf(timeStampStr);
             }
             catch (IllegalArgumentException iae)
             {
                 ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
             }
            break;
        default:
            ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
        }

        return timestampVal;
     }

     /**
      * Method getTimestamp.  This method returns the time stamp representation of the cell specified by the
      * input param columnName.
      * @param columnName
      * @throws SQLException
      *
      */
     public Timestamp getTimestamp(String columnName) throws SQLException
     {
         return getTimestamp(findColumn(columnName));
     }

     /**
      * Method getTimestamp.  This method returns the time stamp value of the cell at the specified index,
      * shifted by the raw offset of the calendar's time zone.
      * @param columnIndex
      * @param cal
      * @throws SQLException
      *
      */
     public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
     {
         Timestamp ts = getTimestamp(columnIndex);
         if (null == ts)
         {
             return null;
         }
         long timeFromGMT = convertFromGMT(ts, cal);
         // The shift is applied to whole milliseconds only. The original nanoseconds are then
         // restored, because new Timestamp(long) only keeps millisecond precision.
         Timestamp finalTs = new Timestamp(timeFromGMT);
         finalTs.setNanos(ts.getNanos());
         return finalTs;
     }

     /**
      * Method getTimestamp.  This method returns the time stamp value of the cell specified by colName,
      * shifted by the raw offset of the calendar's time zone.
      * @param colName
      * @param cal
      * @throws SQLException
      *
      */
     public Timestamp getTimestamp(String colName, Calendar cal) throws SQLException
     {
         return getTimestamp(findColumn(colName), cal);
     }

     /**
      * Method getType.  This method returns the type of this ResultSet - which is always
      * ResultSet.TYPE_SCROLL_INSENSITIVE.
      * @throws SQLException
      *
      */
     public int getType() throws SQLException
     {
         return ResultSet.TYPE_SCROLL_INSENSITIVE;
     }

     /**
      * Method getURL.  This operation is not supported.
      * @param i
      * @throws SQLException
      *
      */
     public URL getURL(int i) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getURL.  This operation is not supported.
      * @param colName
      * @throws SQLException
      *
      */
     public URL getURL(String colName) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method getUnicodeStream.  This method is deprecated by the JDBC spec.
      * @param columnIndex
      * @throws SQLException
      *
      */
     public InputStream getUnicodeStream(int columnIndex) throws SQLException
     {
         // The text is encoded as UTF-8 bytes, not the two-byte Unicode stream the JDBC method
         // historically described.
         return getCellObjectAsStream(columnIndex, "UTF-8");
     }

     /**
      * Method getUnicodeStream.  This method is deprecated by the JDBC spec.
      * @param columnName
      * @throws SQLException
      *
      */
     public InputStream getUnicodeStream(String columnName) throws SQLException
     {
         return getCellObjectAsStream(findColumn(columnName), "UTF-8");
     }

     /**
      * Method getWarnings.  This method always returns null because no warnings are supported.
      * for this driver.
      * @throws SQLException
      *
      */
     public SQLWarning getWarnings() throws SQLException
     {
         return null;
     }

     /* (non-Javadoc)
      * 
      * @see java.sql.ResultSet#insertRow()
      */
     public void insertRow() throws SQLException
     {
        throwReadOnlyException();    
     }

     /**
      * Method isAfterLast.  This method will check whether the current cursor is after the last record or not.
      * @throws SQLException
      *
      */
     public boolean isAfterLast() throws SQLException
     {
    	 // An empty provider never reports after-last, even once next() has returned false; nor
    	 // does a closed result set or one without a data provider.
    	 if (null == dataProvider || 0 == dataProvider.getRowCount())
    	 {
   			 return false;
    	 }
    	 return isAfterLast;
     }

     /**
      * Method isBeforeFirst.  This method will check whether the current cursor is before the first record or not.
      * @throws SQLException
      *
      */
     public boolean isBeforeFirst() throws SQLException
     {
    	return isBeforeFirst;
     }

     /**
      * Method isFirst.  This method will check whether the current cursor is on the first record or not.
      * @throws SQLException
      *
      */
     public boolean isFirst() throws SQLException
     {
         boolean result = false;         
         // The recordset sits on row 0 while the cursor is before the first row, so isFirst() must
         // be suppressed in that state.
         if (!isBeforeFirst && null != recordset)
         {
        	 result = recordset.isFirst();             
         }

         return result;
     }

     /**
      * Method isLast.  This method will check whether the current cursor is on the last record or not.
      * @throws SQLException
      *
      */
     public boolean isLast() throws SQLException
     {
         if (null == recordset)
         {
             return false;
         }
         else
         {
             // Does not check isBeforeFirst. With a single-row result, this returns true even
             // before the first next().
             return recordset.isLast();
         }
     }

     /**
      * Method last.  This method will move the current cursor to the last record.
      * @throws SQLException
      *
      */
     public boolean last() throws SQLException
     {
         // An empty provider has no last row to move to.
         if (null == recordset || 0 == dataProvider.getRowCount())
         {
             return false;
         }
         else
         {
             if (!recordset.isLast())
             {
                 recordset.last();
             }
             isBeforeFirst = false;
             isAfterLast = false;
             return true;
         }
     }

     public void moveToCurrentRow() throws SQLException
     {
         throwReadOnlyException();
     }

     public void moveToInsertRow() throws SQLException
     {
    	 throwReadOnlyException();    	 
     }

     /**
      * Method next.  This method will move the current cursor to the next record.
      * @throws SQLException
      *
      */
     public boolean next() throws SQLException
     {
         boolean result = false;
         // Once past the end, next() keeps returning false without touching the recordset. Only
         // absolute, first, last, beforeFirst, previous or relative back clear the flag.
         if (null == recordset || true == isAfterLast)
         {
             result = false;
         }
         else
         {
             //need to close the previously opened input stream when we move to a new current row.
             closePreviousInputStream();
                          
        	 // The first next() does not advance: the recordset is already on row 0 from
        	 // construction, absolute(0) or beforeFirst(). An empty provider has no row 0.
        	 if (isBeforeFirst)
        	 {
        		result = dataProvider.getRowCount() > 0;
        	 }
        	 else
        	 {
        	 	result = recordset.next();        	 	
        	 }

        	 // A false result from the recordset marks the cursor as after the last row. This is
        	 // what stops later calls from advancing.
        	 if (!result)
        	 {
        		 isAfterLast = true;
        	 }
        	 isBeforeFirst = false;
         }
         return result;
     }

     /**
      * Method previous.  This method moves the current cursor to the previous record.
      * @throws SQLException
      *
      */
     public boolean previous() throws SQLException
     {
         if (null == recordset)
         {
             return false;
         }
         else
         {
             // Stepping back from row 0 is modelled as before-first, because the recordset cannot
             // move there itself.
             if (isBeforeFirst || recordset.isFirst())
             {
            	 isBeforeFirst = true;
            	 isAfterLast = false;
                 //indicate that we've moved to before the first element in the resultset
                 return false;
             }
             else
             {
            	 // Leaving the after-last state lets next() advance again.
            	 isAfterLast = false;
                 return recordset.previous();
             }
         }
     }
     
     /**
      * Method refreshRow.  This operation is not supported.
      * @throws SQLException
      *
      */
     public void refreshRow() throws SQLException
     {
    	 throw new UnsupportedOperationException();
     }

     /**
      * Method relative.  This method moves the cursor to a relative position in this ResultSet.  The input param
      * indicates the relative position and can be positive or negative.  A value of 0 does not move the cursor
      * and returns whether the cursor is not on the last record.
      * @param offset
      * @throws SQLException
      *
      */
     public boolean relative(int offset) throws SQLException
     {
    	 boolean result = true;
    	 // A closed result set, or one without a data provider, has no cursor to move.
    	 if (null == recordset)
    	 {
    		 result = false;
    	 }
    	 else if (offset == 0)
    	 {
    		 // An offset of 0 does not move. The result reflects the recordset's isLast, not
    		 // whether a row is current.
    		 result = !recordset.isLast();    		 
    	 }
    	 else
    	 {
    		 // The recordset row is 0-based. The flags then correct for the before-first and
    		 // after-last states that the recordset cannot show.
    		 int absRow = recordset.getRow();
    		 if (absRow < 0 && isAfterLast)
    		 {    			 
                 // relocate the cursor on the last element, so that we can move
                 // to the row relative to the last element of the result
    			 absRow = dataProvider.getRowCount();
    		 }
    		
    		 if ((0 == absRow) && (isBeforeFirst))
    		 {
    			// Before-first is treated as position -1, so relative(1) lands on row 0 and
    			// relative(2) on row 1.
    			absRow--;
    			// A move that stays at or before position -1 keeps the cursor flagged as
    			// before-first.
    			if (0 < offset)
    			{
    				isBeforeFirst = false;
    			}    			
    		 }
    		 // The result stays true whatever the target row. Range checks are left to the
    		 // recordset's setRow.
    		 recordset.setRow(absRow + offset);
    		 // Stepping back leaves the after-last state, as previous() does.
    		 if (0 > offset)
    		 {
    			 isAfterLast = false;
    		 }
    	 }
         return result;
     }

     /**
      * Method rowDeleted.  This method will always return false.
      * @throws SQLException
      *
      */
     public boolean rowDeleted() throws SQLException
     {
         return false;
     }

     /**
      * Method rowInserted.  This method will always return false.
      * @throws SQLException
      *
      */
     public boolean rowInserted() throws SQLException
     {
         return false;
     }

     /**
      * Method rowUpdated.  This method will always return false.
      * @throws SQLException
      *
      */
     public boolean rowUpdated() throws SQLException
     {
         return false;
     }

     /* (non-Javadoc)
      * 
      * @see java.sql.ResultSet#setFetchDirection(int)
      */
     public void setFetchDirection(int direction) throws SQLException
     {
        throwReadOnlyException();
     }

     /**
      * Method setFetchSize.  This method is not supported.
      * @param fetchSize
      * @throws SQLException
      *
      */
     public void setFetchSize(int fetchSize) throws SQLException
     {
         throw new UnsupportedOperationException();
     }

     /**
      * Method updateArray.  This method is not supported.
      * @param columnIndex
      * @param array
      * @throws SQLException
      *
      */
     public void updateArray(int columnIndex, Array array) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateArray.  This method is not supported.
      * @param columnName
      * @param array
      * @throws SQLException
      *
      */
     public void updateArray(String columnName, Array array) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateAsciiStream.
      * @param columnIndex
      * @param asciiStream
      * @param length
      * @throws SQLException
      */
     public void updateAsciiStream(int columnIndex, InputStream asciiStream, int length) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateAsciiStream.
      * @param columnName
      * @param asciiStream
      * @param length
      * @throws SQLException
      */
     public void updateAsciiStream(String columnName, InputStream asciiStream, int length) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateBigDecimal.
      * @param columnIndex
      * @param bigDecimal
      * @throws SQLException
      */
     public void updateBigDecimal(int columnIndex, BigDecimal bigDecimal) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateBigDecimal.
      * @param columnName
      * @param bigDecimal
      * @throws SQLException
      */
     public void updateBigDecimal(String columnName, BigDecimal bigDecimal) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateBinaryStream.
      * @param columnIndex
      * @param binaryStream
      * @param length
      * @throws SQLException
      */
     public void updateBinaryStream(int columnIndex, InputStream binaryStream, int length) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateBinaryStream.
      * @param columnName
      * @param binaryStream
      * @param length
      * @throws SQLException
      */
     public void updateBinaryStream(String columnName, InputStream binaryStream, int length) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateBlob.
      * @param columnIndex
      * @param blob
      * @throws SQLException
      */
     public void updateBlob(int columnIndex, Blob blob) throws SQLException
     {
    	 throwReadOnlyException();
     }


     /**
      * Method updateBlob.
      * @param columnName
      * @param blob
      * @throws SQLException
      */
     public void updateBlob(String columnName, Blob blob) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateBoolean.
      * @param columnIndex
      * @param boolVal
      * @throws SQLException
      */
     public void updateBoolean(int columnIndex, boolean boolVal) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateBoolean.
      * @param columnName
      * @param boolVal
      * @throws SQLException
      */
     public void updateBoolean(String columnName, boolean boolVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateByte.
      * @param columnIndex
      * @param byteVal
      * @throws SQLException
      */
     public void updateByte(int columnIndex, byte byteVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateByte.
      * @param columnName
      * @param byteVal
      * @throws SQLException
      */
     public void updateByte(String columnName, byte byteVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateBytes.
      * @param columnIndex
      * @param byteArray
      * @throws SQLException
      */
     public void updateBytes(int columnIndex, byte[] byteArray) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateBytes.
      * @param columnName
      * @param byteArray
      * @throws SQLException
      */
     public void updateBytes(String columnName, byte[] byteArray) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateCharacterStream.
      * @param columnIndex
      * @param reader
      * @param length
      * @throws SQLException
      */
     public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateCharacterStream.
      * @param columnName
      * @param reader
      * @param length
      * @throws SQLException
      */
     public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateClob.
      * @param columnIndex
      * @param clob
      * @throws SQLException
      */
     public void updateClob(int columnIndex, Clob clob) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateClob.
      * @param columnName
      * @param clob
      * @throws SQLException
      */
     public void updateClob(String columnName, Clob clob) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateDate.
      * @param columnIndex
      * @param date
      * @throws SQLException
      */
     public void updateDate(int columnIndex, java.sql.Date date) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateDate.
      * @param columnName
      * @param date
      * @throws SQLException
      */
     public void updateDate(String columnName, java.sql.Date date) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateDouble.
      * @param columnIndex
      * @param doubleVal
      * @throws SQLException
      */
     public void updateDouble(int columnIndex, double doubleVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateDouble.
      * @param columnName
      * @param doubleVal
      * @throws SQLException
      */
     public void updateDouble(String columnName, double doubleVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateFloat.
      * @param columnIndex
      * @param floatVal
      * @throws SQLException
      */
     public void updateFloat(int columnIndex, float floatVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateFloat.
      * @param columnName
      * @param floatVal
      * @throws SQLException
      */
     public void updateFloat(String columnName, float floatVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateInt.
      * @param columnIndex
      * @param intVal
      * @throws SQLException
      */
     public void updateInt(int columnIndex, int intVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateInt.
      * @param columnName
      * @param intVal
      * @throws SQLException
      */
     public void updateInt(String columnName, int intVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateLong.
      * @param columnIndex
      * @param longVal
      * @throws SQLException
      */
     public void updateLong(int columnIndex, long longVal) throws SQLException
     {
         throwReadOnlyException();
     }

     /**
      * Method updateLong.
      * @param columnName
      * @param longVal
      * @throws SQLException
      */
     public void updateLong(String columnName, long longVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateNull.
      * @param columnIndex
      * @throws SQLException
      */
     public void updateNull(int columnIndex) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateNull.
      * @param columnName
      * @throws SQLException
      */
     public void updateNull(String columnName) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateObject.
      * @param columnIndex
      * @param obj
      * @throws SQLException
      */
     public void updateObject(int columnIndex, Object obj) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateObject.
      * @param columnName
      * @param obj
      * @throws SQLException
      */
     public void updateObject(String columnName, Object obj) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateObject.
      * @param columnIndex
      * @param obj
      * @param scaleOrLength
      * @throws SQLException
      */
     public void updateObject(int columnIndex, Object obj, int scaleOrLength) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateObject.
      * @param columnName
      * @param obj
      * @param scaleOrLength
      * @throws SQLException
      */
     public void updateObject(String columnName, Object obj, int scaleOrLength) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateRef.
      * @param columnIndex
      * @param ref
      * @throws SQLException
      */
     public void updateRef(int columnIndex, Ref ref) throws SQLException
     {
    	 throwReadOnlyException();
     }


     /**
      * Method updateRef.
      * @param columnName
      * @param ref
      * @throws SQLException
      */
     public void updateRef(String columnName, Ref ref) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateRow.
      * @throws SQLException
      */
     public void updateRow() throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateShort.
      * @param columnIndex
      * @param shortVal
      * @throws SQLException
      */
     public void updateShort(int columnIndex, short shortVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateShort.
      * @param columnName
      * @param shortVal
      * @throws SQLException
      */
     public void updateShort(String columnName, short shortVal) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateString.
      * @param columnIndex
      * @param string
      * @throws SQLException
      */
     public void updateString(int columnIndex, String string) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateString.
      * @param columnName
      * @param string
      * @throws SQLException
      */
     public void updateString(String columnName, String string) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateTime.
      * @param columnIndex
      * @param time
      * @throws SQLException
      */
     public void updateTime(int columnIndex, java.sql.Time time) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateTime.
      * @param columnName
      * @param time
      * @throws SQLException
      */
     public void updateTime(String columnName, java.sql.Time time) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateTimestamp.
      * @param columnIndex
      * @param timestamp
      * @throws SQLException
      */
     public void updateTimestamp(int columnIndex, java.sql.Timestamp timestamp) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method updateTimestamp.
      * @param columnName
      * @param timestamp
      * @throws SQLException
      */
     public void updateTimestamp(String columnName, java.sql.Timestamp timestamp) throws SQLException
     {
    	 throwReadOnlyException();
     }

     /**
      * Method wasNull.  This method will check whether the value of the last value retrieved is null or not.
      * @throws SQLException
      *
      */
     public boolean wasNull() throws SQLException
     {
         // This reflects the last cell read by any getter, including the internal re-reads in
         // getObject. Getters that fail before reading a cell leave it unchanged.
         return isLastCellValueNull;
     }

     /**
      * Method throwReadOnlyException, raises an unsupported exception indicating that this operation
      * is not supported.
      */
     private void throwReadOnlyException()
     {
         //this operation is not supported in this read-only ResultSet
         throw new UnsupportedOperationException(REDataProviderResourceManager.getString("Error_ResultSetReadOnly", locale));
     }

     /**
      * Method closePreviousInputStream.  This method closes the previous input stream opened
      * for an ascii / unicode stream value of this ResultSet.
      * @throws SQLException
      *
      */
     private void closePreviousInputStream() throws SQLException
     {
         if (previousInputStream != null)
         {
             try
             {
                 // Close failures are ignored. The stream is in-memory, and the reference is
                 // cleared either way.
                 previousInputStream.close();
             }
             catch (IOException e)
             {
                 //ignore
             }
             previousInputStream = null;
         }
     }
    
     /**
      * Method getColumnNameIndexMap.
      * @return HashMap - gets a reference to the map from column name to index within the dataProvider
      */
     private HashMap getColumnNameIndexMap()
     {
        if (columnNameIndexMap == null)
        {
             columnNameIndexMap = new HashMap();
        }

        return columnNameIndexMap;     
     }

     /**
     * Method convertFromGMT
     * @param date
     * @param cal
     * @return long
     */
    private long convertFromGMT(java.util.Date date, Calendar cal)
    {
        TimeZone myTZ = cal.getTimeZone();
        int offset = 0;
        // Only the raw offset is used, so the same date gets the same shift in summer and winter.
        // For example, a UTC+1 zone with DST adds 3600000 ms, never 7200000.
        offset = myTZ.getRawOffset();
        
        long time = date.getTime();
        //add the raw offset
        time += offset;
        return time;
    }
    
     /**
      * Method isString.
      * @param columnType
      * @return boolean
      */
     private boolean isString(int columnType)
     {
         boolean isStr = false;
         switch (columnType)
         {
         // Any string-like SQL type falls through to true; every other type stays false.
         case Types.LONGVARCHAR:
         case Types.CHAR:
         case Types.VARCHAR:
        	 isStr = true;
         }
         return isStr;
     }

     /**
      * Method getCellObjectAsStream.
      * @param columnIndex
      * @param encType
      * @return InputStream
      * @throws SQLException
      */
     private InputStream getCellObjectAsStream(int columnIndex, String encType) throws SQLException
     {
         ByteArrayInputStream stream = null;

         //should only return for string data types - otherwise throw an exception            
         int columnType = metaData.getColumnType(columnIndex);
         // The type check comes before reading the cell, so a non-string column is rejected even
         // when its cell is null.
         boolean isStr = isString(columnType);

         //indicate that the type is mismatched
         if (!isStr)
         {
             ExceptionHandler.throwSQLException("Error_ResultSetDataTypeMismatch", ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, locale, null);
         }
         Object cellObj = getCurrentRecordValue(columnIndex);
         if (null == cellObj)
	 	{
		    return null;
		}
         try
         {
             // The cast assumes string-typed columns hold String cells. Characters not
             // representable in US-ASCII are replaced by the encoder, not rejected.
             stream = new ByteArrayInputStream(((String)cellObj).getBytes(encType));
             // Only one stream is tracked. The next cell read or cursor move closes it, so it must
             // be consumed before any other getter is called.
             previousInputStream = stream;
         }
         catch (UnsupportedEncodingException e)
         {
             ExceptionHandler.throwSQLException(e, ExceptionHandler.ERR_RESULTSET_CONVERT_TO_STREAM);
         }

         return stream;
     }

     /**
      * Method getCurrentRecordValue.
      * @param columnIndex
      * @return Object
      * @throws SQLException
      */
     private Object getCurrentRecordValue(int columnIndex) throws SQLException
     {
         if (null == recordset)
         {
             return null;
         }

         // closing previous stream if opened
         closePreviousInputStream();
         
         Object value = null;
         try
         {
             //the recordset uses 0-based column indexes
             value = recordset.getCellObject(columnIndex-1);
             isLastCellValueNull = (value == null);            
         }
         catch (RuntimeException e)
         {
             // Runtime failures from the recordset, such as a bad column index, are rethrown as
             // SQLException, so callers only deal with the JDBC exception type.
             ExceptionHandler.throwSQLException(e, ExceptionHandler.ERR_ROWSET_NOT_FETCHED);
         }

         return value;
     }

    /**
     * Method getObject.  This operation is not supported.
     * @throws SQLException
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getObject.  This operation is not supported.
     * @throws SQLException
     */
    public <T> T getObject(String colName, Class<T> type) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getNString.  This method returns the same value as getString.
     * @param columnIndex
     * @throws SQLException
     */
    public String getNString(int columnIndex) throws SQLException
    {
        return getString(columnIndex);
    }

    /**
     * Method getNString.  This method returns the same value as getString.
     * @param columnName
     * @throws SQLException
     */
    public String getNString(String columnName) throws SQLException
    {
        return getString(columnName);
    }

    /**
     * Method getNCharacterStream.  This method returns the same reader as getCharacterStream.
     * @param columnIndex
     * @throws SQLException
     */
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        return getCharacterStream(columnIndex);
    }

    /**
     * Method getNCharacterStream.  This method returns the same reader as getCharacterStream.
     * @param columnName
     * @throws SQLException
     */
    public Reader getNCharacterStream(String columnName) throws SQLException
    {
        return getCharacterStream(columnName);
    }

    /**
     * Method getNClob.  This operation is not supported.
     * @throws SQLException
     */
    public java.sql.NClob getNClob(int columnIndex) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getNClob.  This operation is not supported.
     * @throws SQLException
     */
    public java.sql.NClob getNClob(String colName) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getRowId.  This operation is not supported.
     * @throws SQLException
     */
    public java.sql.RowId getRowId(int columnIndex) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getRowId.  This operation is not supported.
     * @throws SQLException
     */
    public java.sql.RowId getRowId(String colName) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getSQLXML.  This operation is not supported.
     * @throws SQLException
     */
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getSQLXML.  This operation is not supported.
     * @throws SQLException
     */
    public java.sql.SQLXML getSQLXML(String colName) throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Method getHoldability.  The recordset is not part of a transaction, so commits never close it.
     * @throws SQLException
     */
    public int getHoldability() throws SQLException
    {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * Method isClosed.  This method checks whether close() has released the recordset.
     * @throws SQLException
     */
    public boolean isClosed() throws SQLException
    {
        return null == recordset;
    }

    /**
     * Method updateAsciiStream.
     * @throws SQLException
     */
    public void updateAsciiStream(int columnIndex, InputStream asciiStream) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateAsciiStream.
     * @throws SQLException
     */
    public void updateAsciiStream(int columnIndex, InputStream asciiStream, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateAsciiStream.
     * @throws SQLException
     */
    public void updateAsciiStream(String columnName, InputStream asciiStream) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateAsciiStream.
     * @throws SQLException
     */
    public void updateAsciiStream(String columnName, InputStream asciiStream, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateBinaryStream.
     * @throws SQLException
     */
    public void updateBinaryStream(int columnIndex, InputStream binaryStream) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateBinaryStream.
     * @throws SQLException
     */
    public void updateBinaryStream(int columnIndex, InputStream binaryStream, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateBinaryStream.
     * @throws SQLException
     */
    public void updateBinaryStream(String columnName, InputStream binaryStream) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateBinaryStream.
     * @throws SQLException
     */
    public void updateBinaryStream(String columnName, InputStream binaryStream, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateBlob.
     * @throws SQLException
     */
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateBlob.
     * @throws SQLException
     */
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateBlob.
     * @throws SQLException
     */
    public void updateBlob(String columnName, InputStream inputStream) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateBlob.
     * @throws SQLException
     */
    public void updateBlob(String columnName, InputStream inputStream, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateCharacterStream.
     * @throws SQLException
     */
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateCharacterStream.
     * @throws SQLException
     */
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateCharacterStream.
     * @throws SQLException
     */
    public void updateCharacterStream(String columnName, Reader reader) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateCharacterStream.
     * @throws SQLException
     */
    public void updateCharacterStream(String columnName, Reader reader, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateClob.
     * @throws SQLException
     */
    public void updateClob(int columnIndex, Reader reader) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateClob.
     * @throws SQLException
     */
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateClob.
     * @throws SQLException
     */
    public void updateClob(String columnName, Reader reader) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateClob.
     * @throws SQLException
     */
    public void updateClob(String columnName, Reader reader, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNCharacterStream.
     * @throws SQLException
     */
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNCharacterStream.
     * @throws SQLException
     */
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNCharacterStream.
     * @throws SQLException
     */
    public void updateNCharacterStream(String columnName, Reader reader) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNCharacterStream.
     * @throws SQLException
     */
    public void updateNCharacterStream(String columnName, Reader reader, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNClob.
     * @throws SQLException
     */
    public void updateNClob(int columnIndex, Reader reader) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNClob.
     * @throws SQLException
     */
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNClob.
     * @throws SQLException
     */
    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNClob.
     * @throws SQLException
     */
    public void updateNClob(String columnName, Reader reader) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNClob.
     * @throws SQLException
     */
    public void updateNClob(String columnName, Reader reader, long length) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNClob.
     * @throws SQLException
     */
    public void updateNClob(String columnName, java.sql.NClob nClob) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNString.
     * @throws SQLException
     */
    public void updateNString(int columnIndex, String nString) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateNString.
     * @throws SQLException
     */
    public void updateNString(String columnName, String nString) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateRowId.
     * @throws SQLException
     */
    public void updateRowId(int columnIndex, java.sql.RowId rowId) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateRowId.
     * @throws SQLException
     */
    public void updateRowId(String columnName, java.sql.RowId rowId) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateSQLXML.
     * @throws SQLException
     */
    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException
    {
        throwReadOnlyException();
    }

    /**
     * Method updateSQLXML.
     * @throws SQLException
     */
    public void updateSQLXML(String columnName, java.sql.SQLXML xmlObject) throws SQLException
    {
        throwReadOnlyException();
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
