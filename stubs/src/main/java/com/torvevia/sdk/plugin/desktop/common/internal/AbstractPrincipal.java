/* Stand-in for the platform's client API: what users and groups have in common (declared for the back end's calls). */
package com.torvevia.sdk.plugin.desktop.common.internal;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValues;

public interface AbstractPrincipal extends IInfoObject
{
    IProfileValues getProfileValues();
}
