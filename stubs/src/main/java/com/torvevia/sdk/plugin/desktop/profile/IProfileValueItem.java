/* Stand-in for the platform's client API: one value of a profile. */
package com.torvevia.sdk.plugin.desktop.profile;

public interface IProfileValueItem
{
    String getValueItemValue();

    void setValueItemValue(String value);
}
