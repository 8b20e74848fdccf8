/* Stand-in for the platform's client API: a service object of the repository (a service and the servers that host it). */
package com.torvevia.sdk.plugin.desktop.service;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;

public interface IService extends IInfoObject
{
    /** The servers that host the service, or null. */
    IConfiguredServices getServiceHosts();
}
