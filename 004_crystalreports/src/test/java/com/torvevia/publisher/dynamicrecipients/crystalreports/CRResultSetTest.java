package com.torvevia.publisher.dynamicrecipients.crystalreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.occa.report.data.FetchedRecordCountInfo;
import com.crystaldecisions.sdk.occa.report.data.ICursor;
import com.crystaldecisions.sdk.occa.report.data.Record;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

public class CRResultSetTest
{
    private static final Locale LOCALE = Locale.ENGLISH;
    private static final String[] NAMES = { "NAME", "AGE", "JOINED" };
    private static final int[] TYPES = { Types.VARCHAR, Types.INTEGER, Types.DATE };
    private static final Object[][] ROWS = { { "ann", " 42 ", "2020-03-07" }, { "bob", "4x", "someday" } };

    private CRResultSet m_resultSet;

    /** A cursor over ROWS (0-based record numbers). */
    private static class TableCursor implements ICursor
    {
        private int m_row = 0;

        public void addNew() { throw new UnsupportedOperationException(); }
        public void delete() { throw new UnsupportedOperationException(); }
        public Record getCurrentRecord() { final Object[] row = ROWS[m_row]; return index -> row[index]; }
        public int getCurrentRecordNumber() { return m_row; }
        public boolean getIsTotalRecordKnown() { return true; }
        public int getRecordCount(FetchedRecordCountInfo countInfo) { return ROWS.length; }
        public boolean isEOF() { return m_row >= ROWS.length; }
        public void moveFirst() { m_row = 0; }
        public void moveLast() { m_row = ROWS.length - 1; }
        public boolean moveNext() { return moveTo(m_row + 1); }
        public boolean movePrevious() { return moveTo(m_row - 1); }
        public boolean moveTo(int index)
        {
            if (index < 0 || index >= ROWS.length)
            {
                return false;
            }
            m_row = index;
            return true;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // The metadata's names and types come from the report engine; here they come from the table.
        CRResultSetMetaData metaData = new CRResultSetMetaData(null, LOCALE)
        {
            public int getColumnType(int column) { return TYPES[column - 1]; }
            public int findColumn(String columnName)
            {
                int index = Arrays.asList(NAMES).indexOf(columnName);
                return index < 0 ? -1 : index + 1;
            }
        };
        m_resultSet = new CRResultSet(metaData, CursorWrapper.createCursorWrapper(new TableCursor()), LOCALE);
    }

    private static void assertError(int code, String key, SQLException e)
    {
        assertEquals(code, e.getErrorCode());
        assertEquals(CRDataProviderResourceManager.getString(key, LOCALE), e.getMessage());
    }

    @Test
    public void convertsValuesAndReportsTypeMismatch() throws Exception
    {
        assertTrue(m_resultSet.next());
        assertEquals(42, m_resultSet.getInt("AGE"));
        assertEquals(java.sql.Date.valueOf("2020-03-07"), m_resultSet.getDate("JOINED"));
        assertTrue(m_resultSet.next());
        assertError(301, "Error_ResultSetDataTypeMismatch", assertThrows(SQLException.class, () -> m_resultSet.getInt("AGE")));
        assertError(301, "Error_ResultSetDataTypeMismatch", assertThrows(SQLException.class, () -> m_resultSet.getDate("JOINED")));
        // Only binary columns can be read as bytes.
        assertError(301, "Error_ResultSetDataTypeMismatch", assertThrows(SQLException.class, () -> m_resultSet.getBytes("NAME")));
        assertEquals("bob", m_resultSet.getString("NAME"));
    }

    @Test
    public void rejectsUnknownColumnsAndReadsOnlyOnARow() throws Exception
    {
        SQLException e = assertThrows(SQLException.class, () -> m_resultSet.findColumn("SALARY"));
        assertEquals(102, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().contains("SALARY"));
        // Before the first next() the result set is not on a row, nor after the last.
        assertError(105, "Error_ResultSetInvalidRow", assertThrows(SQLException.class, () -> m_resultSet.getString(1)));
        assertTrue(m_resultSet.next());
        assertTrue(m_resultSet.next());
        assertFalse(m_resultSet.next());
        assertError(105, "Error_ResultSetInvalidRow", assertThrows(SQLException.class, () -> m_resultSet.getString(1)));
    }

    @Test
    public void refusesChanges() throws Exception
    {
        m_resultSet.next();
        String readOnly = CRDataProviderResourceManager.getString("Error_ResultSetReadOnly", LOCALE);
        assertEquals(readOnly, assertThrows(UnsupportedOperationException.class, () -> m_resultSet.updateString(1, "eve")).getMessage());
        assertEquals(readOnly, assertThrows(UnsupportedOperationException.class, () -> m_resultSet.updateNString("NAME", "eve")).getMessage());
        assertError(101, "Error_ResultSetReadOnly", assertThrows(SQLException.class, () -> m_resultSet.getCursorName()));
        assertEquals("ann", m_resultSet.getString("NAME"));
    }
}
