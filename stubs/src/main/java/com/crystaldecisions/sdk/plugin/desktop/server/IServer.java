/* Stand-in for the platform's client API: a server object of the repository. */
package com.crystaldecisions.sdk.plugin.desktop.server;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

public interface IServer extends IInfoObject
{
    boolean isAlive();
}
