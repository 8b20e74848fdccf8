/* Stand-in for the platform's client API: the hosts of a service: one configured service per server. */
package com.torvevia.sdk.plugin.desktop.common;

import java.util.Iterator;

public interface IConfiguredServices
{
    Iterator<IConfiguredService> iterator();
}
