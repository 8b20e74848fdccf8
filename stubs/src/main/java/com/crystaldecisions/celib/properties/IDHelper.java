/* Stand-in for the platform's property id helper: maps property ids to names and back. The ids of PropertyIDs
   are known from the start; any other name gets a new id the first time it is used. */
package com.crystaldecisions.celib.properties;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

public class IDHelper
{
    private static final Map<String, Integer> s_ids = new HashMap<String, Integer>();
    private static final Map<Integer, String> s_names = new HashMap<Integer, String>();
    private static int s_nextID = 100000;

    static
    {
        try
        {
            for (Field field : PropertyIDs.class.getFields())
            {
                Integer id = (Integer) field.get(null);
                s_ids.put(field.getName(), id);
                s_names.put(id, field.getName());
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized String idToName(Integer id)
    {
        String name = s_names.get(id);
        return name != null ? name : String.valueOf(id);
    }

    public static synchronized Integer getID(String name)
    {
        Integer id = s_ids.get(name);
        if (id == null)
        {
            id = s_nextID++;
            s_ids.put(name, id);
            s_names.put(id, name);
        }
        return id;
    }

    /** An id given as a number or as a property name. */
    public static Integer toID(Object idOrName)
    {
        if (idOrName instanceof Number)
        {
            return ((Number) idOrName).intValue();
        }
        return getID(String.valueOf(idOrName));
    }
}
