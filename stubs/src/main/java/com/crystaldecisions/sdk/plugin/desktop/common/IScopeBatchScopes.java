/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IScopeBatchScopes). */
package com.crystaldecisions.sdk.plugin.desktop.common;

import java.util.Iterator;

public interface IScopeBatchScopes
{
    int size();

    IScopeBatchScope getScope(int index);

    /** Adds a new, empty scope with the given name (may be null). */
    IScopeBatchScope add(String name);

    IScopeBatchScope get(int index);

    Iterator<IScopeBatchScope> iterator();

    void clear();
}
