/* Stand-in for the platform's client API: the configuration properties in force for a service on one server. */
package com.torvevia.sdk.plugin.desktop.common;

public interface IActualConfigProperties
{
    /** The property with the given name (e.g. "maxJobs"), or null. */
    IActualConfigProperty getProp(String name);
}
