/* Stand-in for the platform's client API: a service as configured on one server. */
package com.torvevia.sdk.plugin.desktop.common;

public interface IConfiguredService
{
    IActualConfigProperties getActualConfigProps();
}
