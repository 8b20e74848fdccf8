/* Stand-in for the platform's client API: one configuration property in force for a service on one server. */
package com.torvevia.sdk.plugin.desktop.common;

public interface IActualConfigProperty
{
    Object getValue();
}
