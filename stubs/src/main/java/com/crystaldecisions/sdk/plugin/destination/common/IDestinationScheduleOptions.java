/* Stand-in for the platform's client API: the options of a destination plug-in. */
package com.crystaldecisions.sdk.plugin.destination.common;

public interface IDestinationScheduleOptions
{
}
