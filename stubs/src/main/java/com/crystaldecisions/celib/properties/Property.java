/* Stand-in for the platform's property: an id, a value (a nested PropertyBag for bags and arrays) and flags. */
package com.crystaldecisions.celib.properties;

import com.crystaldecisions.sdk.properties.IProperty;

public class Property implements IProperty
{
    /** Flag of a property whose value is a nested bag. */
    public static final int BAG = 134217728;

    private final Integer m_id;
    private Object m_value;
    private int m_flags;

    public Property(Integer id, Object value, int flags)
    {
        m_id = id;
        m_value = value;
        m_flags = flags;
    }

    public Integer getID()
    {
        return m_id;
    }

    public Object getValue()
    {
        return m_value;
    }

    public void setValue(Object value)
    {
        m_value = value;
    }

    public int getFlags()
    {
        return m_flags;
    }

    public void setFlag(int flag)
    {
        m_flags |= flag;
    }

    public PropertyBag getPropertyBag()
    {
        return m_value instanceof PropertyBag ? (PropertyBag) m_value : null;
    }

    /** Same id and an equal value (nested bags compare by content). */
    public boolean equals(Object other)
    {
        if (!(other instanceof Property))
        {
            return false;
        }
        Property that = (Property) other;
        return m_id.equals(that.m_id) && (m_value == null ? that.m_value == null : m_value.equals(that.m_value));
    }

    public int hashCode()
    {
        return m_id.hashCode();
    }

    public String toString()
    {
        return String.valueOf(m_value);
    }

    public boolean isContainer()
    {
        return getPropertyBag() != null;
    }

    public long getLong()
    {
        if (m_value instanceof String)
        {
            return Long.parseLong(((String) m_value).trim());
        }
        return m_value != null ? ((Number) m_value).longValue() : 0L;
    }
}
