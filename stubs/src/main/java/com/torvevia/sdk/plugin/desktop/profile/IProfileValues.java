/* Stand-in for the platform's client API: the profile values that a principal holds. */
package com.torvevia.sdk.plugin.desktop.profile;

import java.util.Iterator;

public interface IProfileValues
{
    Iterator<IProfileValue> iterator();
}
