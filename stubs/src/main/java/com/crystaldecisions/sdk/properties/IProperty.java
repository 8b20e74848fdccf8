/* Stand-in for the platform's property interface: one property of a repository object (id, value, flags). */
package com.crystaldecisions.sdk.properties;

public interface IProperty
{
    Integer getID();

    Object getValue();

    void setValue(Object value);

    /** True when the value is a nested bag. */
    boolean isContainer();
}
