/* Stand-in for the platform's client API: the values of a profile. */
package com.torvevia.sdk.plugin.desktop.profile;

public interface IProfileValueItems extends java.util.List<IProfileValueItem>
{
    /** Adds a new, empty value item. */
    IProfileValueItem add();
}
