// Part of the in-memory repository stand-in: the data of a document, as the report engines read it.
package standin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * The plain table a document's repository object holds in SI_DATA: SI_COLUMNS (the column names) and SI_ROWS (an
 * array of rows, each an array of cell values). SI_DATA.SI_NAME names the table (the query-document engine's data
 * provider); without it the table has the document's name. A column's type is INTEGER when all its values are
 * whole numbers, BIT when all are true/false, else VARCHAR (its values read as text).
 */
public final class Table
{
    static final Integer SI_DATA = IDHelper.getID("SI_DATA");
    static final Integer SI_COLUMNS = IDHelper.getID("SI_COLUMNS");
    static final Integer SI_ROWS = IDHelper.getID("SI_ROWS");

    private final int m_documentID;
    private final String m_name;
    private final List<String> m_columns;
    private final List<List<Object>> m_rows;
    private final int[] m_types;

    private Table(int documentID, String name, List<String> columns, List<List<Object>> rows)
    {
        m_documentID = documentID;
        m_name = name;
        m_columns = columns;
        m_types = new int[columns.size()];
        for (int column = 0; column < m_types.length; column++)
        {
            m_types[column] = typeOf(rows, column);
        }
        m_rows = new ArrayList<List<Object>>();
        for (List<Object> row : rows)
        {
            List<Object> values = new ArrayList<Object>();
            for (int column = 0; column < m_types.length; column++)
            {
                Object value = column < row.size() ? row.get(column) : null;
                values.add(m_types[column] == Types.VARCHAR && value != null ? value.toString() : value);
            }
            m_rows.add(values);
        }
    }

    /** The table of the document object, or null when it holds none. */
    public static Table of(PropertyBag document)
    {
        PropertyBag data = document != null ? document.getPropertyBag(SI_DATA) : null;
        if (data == null)
        {
            return null;
        }
        List<String> columns = new ArrayList<String>();
        for (Object column : array(data.getPropertyBag(SI_COLUMNS)))
        {
            columns.add(String.valueOf(column));
        }
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (Object row : array(data.getPropertyBag(SI_ROWS)))
        {
            rows.add(row instanceof PropertyBag ? new ArrayList<Object>(array((PropertyBag) row))
                : new ArrayList<Object>());
        }
        String name = data.getString(PropertyIDs.SI_NAME);
        return new Table(document.getInt(PropertyIDs.SI_ID),
            name != null ? name : document.getString(PropertyIDs.SI_NAME), columns, rows);
    }

    /** The table of the stored document with that id (its data as it is now), or null. */
    public static Table read(int documentID)
    {
        return of(Platform.repository().get(documentID));
    }

    private static List<Object> array(PropertyBag array)
    {
        return array != null ? new PropertyArrayHelper(array, PropertyIDs.SI_TOTAL)
            : Collections.<Object>emptyList();
    }

    private static int typeOf(List<List<Object>> rows, int column)
    {
        boolean integers = true;
        boolean booleans = true;
        for (List<Object> row : rows)
        {
            Object value = column < row.size() ? row.get(column) : null;
            integers &= value == null || value instanceof Integer;
            booleans &= value == null || value instanceof Boolean;
        }
        return rows.isEmpty() || integers && booleans ? Types.VARCHAR
            : integers ? Types.INTEGER : booleans ? Types.BIT : Types.VARCHAR;
    }

    public int documentID()
    {
        return m_documentID;
    }

    public String name()
    {
        return m_name;
    }

    public List<String> columns()
    {
        return m_columns;
    }

    /** The index of the column of that name, or -1. */
    public int column(String name)
    {
        return m_columns.indexOf(name);
    }

    /** The java.sql.Types code of the column. */
    public int type(int column)
    {
        return m_types[column];
    }

    public List<List<Object>> rows()
    {
        return m_rows;
    }

    /** The table without repeated rows (the first of equal rows stays). */
    public Table distinct()
    {
        List<List<Object>> rows = new ArrayList<List<Object>>(new LinkedHashSet<List<Object>>(m_rows));
        return new Table(m_documentID, m_name, m_columns, rows);
    }
}
