/* Stand-in for the platform's property bag: properties keyed by id in the order they were added; a property
   whose value is a PropertyBag is a nested bag (or an array, see PropertyArrayHelper). */
package com.crystaldecisions.celib.properties;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

public class PropertyBag extends LinkedHashMap<Integer, Property> implements IProperties
{
    public Property get(Object id)
    {
        return super.get(IDHelper.toID(id));
    }

    public Property getItem(Object id)
    {
        return get(id);
    }

    public Property remove(Object id)
    {
        return super.remove(IDHelper.toID(id));
    }

    public boolean containsKey(Object id)
    {
        return super.containsKey(IDHelper.toID(id));
    }

    public IProperty getProperty(Object id)
    {
        return get(id);
    }

    public Property setProperty(Object id, Object value)
    {
        Property prop = get(id);
        if (prop == null)
        {
            return add(id, value, 0);
        }
        prop.setValue(value);
        return prop;
    }

    public Property add(Object id, Object value, int flags)
    {
        if (value == null && (flags & Property.BAG) != 0)
        {
            value = new PropertyBag();
        }
        Property prop = new Property(IDHelper.toID(id), value, flags);
        put(prop.getID(), prop);
        return prop;
    }

    public Property addItem(Object id, Object value, int flags)
    {
        return add(id, value, flags);
    }

    public Property addPropertyBag(Object id, PropertyBag bag)
    {
        return add(id, bag != null ? bag : new PropertyBag(), Property.BAG);
    }

    public Property addArray(Object id)
    {
        Property prop = addPropertyBag(id, null);
        prop.getPropertyBag().setProperty(PropertyIDs.SI_TOTAL, 0);
        return prop;
    }

    public IProperties addProperties(Object id)
    {
        return addPropertyBag(id, null).getPropertyBag();
    }

    public PropertyBag getPropertyBag(Object id)
    {
        Property prop = get(id);
        return prop != null ? prop.getPropertyBag() : null;
    }

    public IProperties getProperties(Object id)
    {
        return getPropertyBag(id);
    }

    public IProperties getProperties(Object id, boolean create)
    {
        PropertyBag bag = getPropertyBag(id);
        return (bag == null && create) ? (PropertyBag) addProperties(id) : bag;
    }

    public Object getValue(Object id)
    {
        Property prop = get(id);
        return prop != null ? prop.getValue() : null;
    }

    public int getInt(Object id)
    {
        Object value = getValue(id);
        if (value instanceof Boolean)
        {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String)
        {
            return Integer.parseInt(((String) value).trim());
        }
        return value != null ? ((Number) value).intValue() : 0;
    }

    public String getString(Object id)
    {
        Object value = getValue(id);
        return value != null ? value.toString() : null;
    }

    public boolean getBoolean(Object id)
    {
        Object value = getValue(id);
        if (value instanceof String)
        {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        if (value instanceof Number)
        {
            return ((Number) value).intValue() != 0;
        }
        return Boolean.TRUE.equals(value);
    }

    public Date getDate(Object id)
    {
        return (Date) getValue(id);
    }

    /** A deep copy: nested bags are copied too. */
    public PropertyBag copy()
    {
        PropertyBag copy = new PropertyBag();
        copy.putAllWithoutEncryption(this);
        return copy;
    }

    /** Copies every property of the other bag into this one, as putAllWithoutEncryption does. */
    public void putAll(Map<? extends Integer, ? extends Property> other)
    {
        putAllWithoutEncryption((PropertyBag) other);
    }

    /** Copies every property of the other bag into this one, nested bags deeply. */
    public void putAllWithoutEncryption(IProperties other)
    {
        for (Property prop : ((PropertyBag) other).values())
        {
            Object value = prop.getValue();
            add(prop.getID(), value instanceof PropertyBag ? ((PropertyBag) value).copy() : value, prop.getFlags());
        }
    }
}
