/*
 * Checks the result set that REDataProvider.getRecipients returns for a Webi document's data,
 * built through Platform with the context's source name set to the document's name. Rows hold
 * "ann", " 42 ", 7 and "bob", "x", 8 under NAME, AGE and SCORE. The tests cover conversion errors,
 * moving back from past the end with relative and absolute, an empty provider, case-sensitive
 * column lookup and the refusal of changes.
 */
package com.torvevia.publisher.dynamicrecipients.rebean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.dynamicrecipients.Internal.DataProviderContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import standin.Platform;

public class REResultSetTest
{
    private ResultSet m_resultSet;

    /** The result set the provider reads from a query document's data provider, over the engine stand-in. */
    @Before
    public void setUp() throws Exception
    {
        Platform.reset();
        PropertyBag user = add("User", "Administrator");
        fill(user.addArray("SI_USERGROUPS").getPropertyBag(), add("UserGroup", "Administrators").getInt(PropertyIDs.SI_ID));
        Platform.repository().commit(user);
        // No SI_HASSAVEDDATA flag is set on this document.
        PropertyBag document = add("Webi", "Members");
        PropertyBag data = (PropertyBag) document.getProperties("SI_DATA", true);
        fill(data.addArray("SI_COLUMNS").getPropertyBag(), "NAME", "AGE", "SCORE");
        // SCORE holds ints and AGE holds strings; " 42 " reads as 42 despite its spaces, while "x"
        // fails.
        fill(data.addArray("SI_ROWS").getPropertyBag(), new Object[] { "ann", " 42 ", 7 }, new Object[] { "bob", "x", 8 });
        Platform.repository().commit(document);
        DataProviderContext context = new DataProviderContext(document.getInt(PropertyIDs.SI_ID),
            Platform.logon("Administrator"), null, Locale.ENGLISH);
        // The source name equals the document's name, here and in the empty-provider test.
        context.setSourceName("Members");
        m_resultSet = new REDataProvider().getRecipients(context);
    }

    private static PropertyBag add(String kind, String name)
    {
        PropertyBag bag = Platform.repository().add(kind);
        bag.setProperty(PropertyIDs.SI_NAME, name);
        Platform.repository().commit(bag);
        return bag;
    }

    /** Fills the array bag with the values, an Object[] value as a nested array. */
    private static void fill(PropertyBag array, Object... values)
    {
        PropertyArrayHelper items = new PropertyArrayHelper(array, PropertyIDs.SI_TOTAL);
        for (Object value : values)
        {
            if (value instanceof Object[])
            {
                fill(items.add(null, Property.BAG).getPropertyBag(), (Object[]) value);
            }
            else
            {
                items.add(value);
            }
        }
    }

    @Test
    public void convertsCellsAndReportsTypeMismatch() throws Exception
    {
        assertTrue(m_resultSet.next());
        assertEquals(42, m_resultSet.getInt("AGE"));
        // getObject returns the cell as stored, here the String "ann".
        assertEquals("ann", m_resultSet.getObject(1));
        assertTrue(m_resultSet.next());
        SQLException e = assertThrows(SQLException.class, () -> m_resultSet.getInt("AGE"));
        assertEquals(ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH, e.getErrorCode());
        // Only the fragment "data type" of the message is asserted, not the whole text.
        assertTrue(e.getMessage(), e.getMessage().contains("data type"));
        // Only string columns can be read as streams.
        assertEquals(ExceptionHandler.ERR_RESULTSET_DATA_TYPE_MISMATCH,
            assertThrows(SQLException.class, () -> m_resultSet.getAsciiStream("SCORE")).getErrorCode());
        // There are two rows, so a third next() is false.
        assertFalse(m_resultSet.next());
    }

    @Test
    public void movesBackOntoRowsAfterTheEnd() throws Exception
    {
        while (m_resultSet.next())
        {
        }
        // From past the end, relative(-1) must succeed and clear isAfterLast, and a following
        // next() must still find a row.
        assertTrue(m_resultSet.relative(-1));
        assertFalse(m_resultSet.isAfterLast());
        assertTrue(m_resultSet.next());
        while (m_resultSet.next())
        {
        }
        // absolute(1) puts the cursor on the first row, so next() moves to row two, "bob".
        assertTrue(m_resultSet.absolute(1));
        assertFalse(m_resultSet.isAfterLast());
        assertTrue(m_resultSet.next());
        assertEquals("bob", m_resultSet.getString("NAME"));
    }

    @Test
    public void absoluteFromTheEndLeavesBeforeFirst() throws Exception
    {
        // A negative index counts from the end: absolute(-1) on two rows gives row number 2, after
        // which next() finds no further row.
        assertTrue(m_resultSet.absolute(-1));
        assertEquals(2, m_resultSet.getRow());
        assertFalse(m_resultSet.next());
    }

    @Test
    public void anEmptyProviderHasNoFirstOrLastRow() throws Exception
    {
        PropertyBag document = add("Webi", "Nobody");
        PropertyBag data = (PropertyBag) document.getProperties("SI_DATA", true);
        fill(data.addArray("SI_COLUMNS").getPropertyBag(), "NAME");
        // SI_ROWS exists but stays empty, which gives one column and zero rows.
        data.addArray("SI_ROWS");
        Platform.repository().commit(document);
        DataProviderContext context = new DataProviderContext(document.getInt(PropertyIDs.SI_ID),
            Platform.logon("Administrator"), null, Locale.ENGLISH);
        context.setSourceName("Nobody");
        ResultSet empty = new REDataProvider().getRecipients(context);
        assertFalse(empty.first());
        assertFalse(empty.last());
    }

    @Test
    public void findsColumnsByNameAndRejectsUnknownOnes() throws Exception
    {
        // Indexes are 1-based: SCORE, the third column, gives 3.
        assertEquals(3, m_resultSet.findColumn("SCORE"));
        // Lookup is case-sensitive, so "score" fails, unlike CRResultSetMetaData.findColumn, which
        // ignores case; the empty name fails as well.
        for (String name : new String[] { "score", "" })
        {
            SQLException e = assertThrows(SQLException.class, () -> m_resultSet.findColumn(name));
            assertEquals(ExceptionHandler.ERR_RESULTSET_INVALID_COLUMN, e.getErrorCode());
            // The message wraps the name in double quotes, so for the empty name it contains two
            // adjacent quote marks.
            assertTrue(e.getMessage(), e.getMessage().contains("\"" + name + "\""));
        }
    }

    @Test
    public void refusesEveryChange() throws Exception
    {
        // Concurrency is checked before any next(), so it does not need a current row.
        assertEquals(ResultSet.CONCUR_READ_ONLY, m_resultSet.getConcurrency());
        m_resultSet.next();
        String readOnly = REDataProviderResourceManager.getString("Error_ResultSetReadOnly", Locale.ENGLISH);
        assertEquals(readOnly, assertThrows(UnsupportedOperationException.class, () -> m_resultSet.updateString(1, "eve")).getMessage());
        // getCursorName is refused with the read-only error code as an SQLException, not with
        // UnsupportedOperationException as updates are.
        assertEquals(ExceptionHandler.ERR_RESULTSET_READONLY,
            assertThrows(SQLException.class, () -> m_resultSet.getCursorName()).getErrorCode());
        // The refused update leaves "ann" in place.
        assertEquals("ann", m_resultSet.getString("NAME"));
    }
}
