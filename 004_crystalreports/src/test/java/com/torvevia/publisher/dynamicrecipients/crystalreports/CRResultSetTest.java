/*
 * Checks the result set that CRDataProvider.getRecipients returns for a report with saved data.
 * setUp resets Platform, commits an administrator in an Administrators group and a report whose
 * SI_DATA holds three columns and two rows, then asks the provider for recipients in English. Each
 * test walks the cursor and checks values, vendor error codes and the English messages from the
 * string resources. The add and fill helpers build and commit the repository objects, and the
 * interruption test builds its own report without saved data.
 */
package com.torvevia.publisher.dynamicrecipients.crystalreports;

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

public class CRResultSetTest
{
    private ResultSet m_resultSet;

    /** The result set the provider reads from a report with saved data, over the report engine stand-in. */
    @Before
    public void setUp() throws Exception
    {
        Platform.reset();
        PropertyBag user = add("User", "Administrator");
        // The user was already committed inside add, so it is committed a second time once its
        // group list holds the group's SI_ID.
        fill(user.addArray("SI_USERGROUPS").getPropertyBag(), add("UserGroup", "Administrators").getInt(PropertyIDs.SI_ID));
        Platform.repository().commit(user);
        PropertyBag report = add("CrystalReport", "Members");
        // The report in the interruption test is added without this flag and without any SI_DATA.
        report.setProperty(PropertyIDs.SI_HASSAVEDDATA, true);
        PropertyBag data = (PropertyBag) report.getProperties("SI_DATA", true);
        fill(data.addArray("SI_COLUMNS").getPropertyBag(), "NAME", "AGE", "JOINED");
        // Row one converts: " 42 " with its spaces reads as the int 42, and "2020-03-07" reads as
        // a date; row two's "4x" and "someday" fail the same conversions with code 301.
        fill(data.addArray("SI_ROWS").getPropertyBag(), new Object[] { "ann", " 42 ", "2020-03-07" }, new Object[] { "bob", "4x", "someday" });
        Platform.repository().commit(report);
        // Locale.ENGLISH here is what lets assertError compare messages against the English
        // resource strings.
        m_resultSet = new CRDataProvider().getRecipients(new DataProviderContext(report.getInt(PropertyIDs.SI_ID),
            Platform.logon("Administrator"), null, Locale.ENGLISH));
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
                // A nested array becomes a bag-typed item that is filled by recursion, so each row
                // of SI_ROWS is itself an array of cell values.
                fill(items.add(null, Property.BAG).getPropertyBag(), (Object[]) value);
            }
            else
            {
                items.add(value);
            }
        }
    }

    private static void assertError(int code, String key, SQLException e)
    {
        assertEquals(code, e.getErrorCode());
        // Exact equality means these keys carry no parameters in the message, unlike the
        // unknown-column message, which includes the column name.
        assertEquals(CRDataProviderResourceManager.getString(key, Locale.ENGLISH), e.getMessage());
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
        // A failed conversion leaves the cursor on the row, so the other columns can still be
        // read.
        assertEquals("bob", m_resultSet.getString("NAME"));
        // A type the map does not name is read as getObject(int) reads it.
        assertEquals("bob", m_resultSet.getObject(1, new java.util.HashMap<String, Class<?>>()));
    }

    @Test
    public void rejectsUnknownColumnsAndReadsOnlyOnARow() throws Exception
    {
        // The result set throws code 102 for an unknown name instead of returning -1 as
        // CRResultSetMetaData.findColumn does.
        SQLException e = assertThrows(SQLException.class, () -> m_resultSet.findColumn("SALARY"));
        assertEquals(102, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().contains("SALARY"));
        // Before the first next() the result set is not on a row, nor after the last.
        assertError(105, "Error_ResultSetInvalidRow", assertThrows(SQLException.class, () -> m_resultSet.getString(1)));
        assertTrue(m_resultSet.next());
        assertTrue(m_resultSet.next());
        // There are two rows, so the third next() reports the end.
        assertFalse(m_resultSet.next());
        assertError(105, "Error_ResultSetInvalidRow", assertThrows(SQLException.class, () -> m_resultSet.getString(1)));
    }

    @Test
    public void anInterruptedWaitForTheReportsInstanceGivesUp() throws Exception
    {
        PropertyBag report = add("CrystalReport", "Unsaved");
        DataProviderContext context = new DataProviderContext(report.getInt(PropertyIDs.SI_ID),
            Platform.logon("Administrator"), null, Locale.ENGLISH);
        context.setPublicationInstanceID(add("Folder", "Instances").getInt(PropertyIDs.SI_ID));
        // The interrupt flag is set before the call; the provider must throw and must leave the
        // flag set.
        Thread.currentThread().interrupt();
        assertThrows(Exception.class, () -> new CRDataProvider().getRecipients(context));
        // Thread.interrupted both checks and clears the flag, so later tests do not start on an
        // interrupted thread.
        assertTrue("the interrupt is kept", Thread.interrupted());
        // the stand-in job server is done with the scheduled copy (no runner takes it) before the next reset
        while (Platform.repository().query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_SCHEDULE_STATUS = 3", null).isEmpty())
        {
            // Polls every 50 ms, with no time limit, until a query for status 3 finds an object,
            // so the test hangs if none ever appears.
            Thread.sleep(50);
        }
    }

    @Test
    public void refusesChanges() throws Exception
    {
        m_resultSet.next();
        String readOnly = CRDataProviderResourceManager.getString("Error_ResultSetReadOnly", Locale.ENGLISH);
        // Updates throw UnsupportedOperationException carrying the read-only text, while
        // getCursorName throws an SQLException with code 101 and the same key.
        assertEquals(readOnly, assertThrows(UnsupportedOperationException.class, () -> m_resultSet.updateString(1, "eve")).getMessage());
        assertError(101, "Error_ResultSetReadOnly", assertThrows(SQLException.class, () -> m_resultSet.getCursorName()));
        // Neither refusal changes the row.
        assertEquals("ann", m_resultSet.getString("NAME"));
    }
}
