/* Stand-in for the platform's property array helper: a list view over a bag whose items are the properties
   named "1".."n", n being held by the count property. */
package com.crystaldecisions.celib.properties;

import java.util.AbstractList;

public class PropertyArrayHelper extends AbstractList<Object>
{
    private final PropertyBag m_bag;
    private final Integer m_countID;

    public PropertyArrayHelper(PropertyBag bag, Integer countID)
    {
        m_bag = bag;
        m_countID = countID;
    }

    public int size()
    {
        return m_bag.getInt(m_countID);
    }

    public Object get(int index)
    {
        if (index < 0 || index >= size())
        {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return m_bag.getValue(String.valueOf(index + 1));
    }

    public boolean add(Object value)
    {
        add(value, 0);
        return true;
    }

    /** Appends an item; with the bag flag and no value, the item is a new nested bag. */
    public Property add(Object value, int flags)
    {
        int count = size() + 1;
        Property prop = m_bag.add(String.valueOf(count), value, flags);
        m_bag.setProperty(m_countID, count);
        return prop;
    }

    public void clear()
    {
        for (int i = size(); i > 0; i--)
        {
            m_bag.remove(String.valueOf(i));
        }
        m_bag.setProperty(m_countID, 0);
    }
}
