/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IScopeProfileValues). */
package com.crystaldecisions.sdk.plugin.desktop.common;

import java.util.Iterator;

public interface IScopeProfileValues
{
    int size();

    IScopeProfileValue getProfileValue(int index);

    /** Adds a new, empty profile value. */
    IScopeProfileValue add();

    Iterator<IScopeProfileValue> iterator();
}
