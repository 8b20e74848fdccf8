package com.torvevia.publisher.dynamicrecipients.rebean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvevia.rebean.wi.DataProvider;
import com.torvevia.rebean.wi.Recordset;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

public class REResultSetTest
{
    private static final String[] NAMES = { "NAME", "AGE", "SCORE" };
    private static final int[] TYPES = { Types.VARCHAR, Types.INTEGER, Types.DOUBLE };
    private static final Object[][] ROWS = { { "ann", " 42 ", Integer.valueOf(7) }, { "bob", "x", Integer.valueOf(8) } };

    private ResultSet m_resultSet;

    /** A recordset over ROWS, 0-based rows and columns. */
    private static class TableRecordset implements Recordset
    {
        private int m_row = 0;

        public int getColumnCount() { return NAMES.length; }
        public String getColumnName(int column) { return NAMES[column]; }
        public int getColumnType(int column) { return TYPES[column]; }
        public Object getCellObject(int column) { return ROWS[m_row][column]; }
        public void first() { m_row = 0; }
        public void last() { m_row = ROWS.length - 1; }
        public boolean next()
        {
            if (m_row + 1 == ROWS.length)
            {
                return false;
            }
            m_row++;
            return true;
        }
        public boolean previous()
        {
            if (0 == m_row)
            {
                return false;
            }
            m_row--;
            return true;
        }
        public void setRow(int row) { m_row = row; }
        public int getRow() { return m_row; }
        public boolean isFirst() { return 0 == m_row; }
        public boolean isLast() { return ROWS.length - 1 == m_row; }
    }

    @Before
    public void setUp()
    {
        final Recordset recordset = new TableRecordset();
        final DataProvider dataProvider = new DataProvider()
        {
            public Recordset getResult(int index) { return recordset; }
            public int getRowCount() { return ROWS.length; }
        };
        m_resultSet = new REResultSet(new REResultSetMetaData(dataProvider), dataProvider, Locale.ENGLISH);
    }

    @Test
    public void convertsCellsAndReportsTypeMismatch() throws Exception
    {
        assertTrue(m_resultSet.next());
        assertEquals(42, m_resultSet.getInt("AGE"));
        assertEquals(42L, m_resultSet.getLong(2));
        assertEquals(Double.valueOf(7), m_resultSet.getObject("SCORE"));
        assertEquals(Integer.valueOf(42), m_resultSet.getObject(2, Integer.class));
        assertEquals("ann", m_resultSet.getObject(1));
        assertTrue(m_resultSet.next());
        try
        {
            m_resultSet.getInt("AGE");
            fail("a non-numeric text must not convert to int");
        }
        catch (SQLException e)
        {
            assertEquals(ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, e.getErrorCode());
            assertTrue(e.getMessage().contains("data type"));
        }
        try
        {
            m_resultSet.getAsciiStream("AGE");
            fail("only string columns can be read as streams");
        }
        catch (SQLException e)
        {
            assertEquals(ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, e.getErrorCode());
        }
        assertTrue(!m_resultSet.next());
    }

    @Test
    public void findsColumnsByNameAndRejectsUnknownOnes() throws Exception
    {
        assertEquals(3, m_resultSet.findColumn("SCORE"));
        for (String name : new String[] { "score", "" })
        {
            try
            {
                m_resultSet.findColumn(name);
                fail("column '" + name + "' must be rejected");
            }
            catch (SQLException e)
            {
                assertEquals(ExceptionHandler.ERR_RESULTSET_INVALID_COLUMN, e.getErrorCode());
                assertTrue(e.getMessage(), e.getMessage().contains("\"" + name + "\""));
            }
        }
    }

    @Test
    public void refusesEveryChange() throws Exception
    {
        assertEquals(ResultSet.CONCUR_READ_ONLY, m_resultSet.getConcurrency());
        m_resultSet.next();
        try
        {
            m_resultSet.updateString(1, "eve");
            fail("updates must be refused");
        }
        catch (UnsupportedOperationException e)
        {
            assertTrue(e.getMessage().contains("read-only"));
        }
        try
        {
            m_resultSet.updateNString("NAME", "eve");
            fail("updates must be refused");
        }
        catch (UnsupportedOperationException e)
        {
            assertTrue(e.getMessage().contains("read-only"));
        }
        try
        {
            m_resultSet.getCursorName();
            fail("a read-only result set has no cursor name");
        }
        catch (SQLException e)
        {
            assertEquals(ExceptionHandler.ERR_RESULTSET_READONLY, e.getErrorCode());
        }
        assertEquals("ann", m_resultSet.getString("NAME"));
    }
}
