/* Stand-in for the platform's client API: a service as configured on one server; its id is the server's id. */
package com.torvevia.sdk.plugin.desktop.common.internal;

import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;

public abstract class ConfiguredService implements IConfiguredService
{
    public abstract int getID();
}
