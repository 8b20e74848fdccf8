/* Stand-in for the platform's client API: a service hosted by a server (declared for the back end's calls). */
package com.torvevia.sdk.plugin.desktop.common.internal;

import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;

public interface ConfiguredService extends IConfiguredService
{
    int getID();
}
