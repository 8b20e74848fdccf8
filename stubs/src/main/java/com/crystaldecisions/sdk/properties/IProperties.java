/* Stand-in for the platform's property collection interface: the properties of a repository object, keyed by
   property id (an Integer of PropertyIDs, or a property name). */
package com.crystaldecisions.sdk.properties;

import java.util.Date;

public interface IProperties
{
    IProperty getProperty(Object id);

    IProperty setProperty(Object id, Object value);

    IProperty add(Object id, Object value, int flags);

    IProperties getProperties(Object id);

    IProperties getProperties(Object id, boolean create);

    IProperties addProperties(Object id);

    int getInt(Object id);

    String getString(Object id);

    boolean getBoolean(Object id);

    Date getDate(Object id);

    Object remove(Object id);
}
