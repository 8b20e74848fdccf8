/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IScopePrincipals). */
package com.crystaldecisions.sdk.plugin.desktop.common;

import java.util.Collection;

/** The ids of the scope's principals (users), in the order they were added. */
public interface IScopePrincipals extends Collection<Integer>
{
    int size();

    int getPrincipalID(int index);
}
