/* Stand-in for the platform's repository client API: a destination plug-in object, holding the destination's options. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IDestinationPlugin extends IInfoObject
{
    /** The options of the destination (ISMTPOptions, IFTPOptions, IDiskUnmanagedOptions or IManagedOptions). */
    Object getScheduleOptions();
}
