/* Stand-in for the platform's client API: the base of principal objects of the repository (users and user groups). */
package com.torvevia.sdk.plugin.desktop.common.internal;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValues;

public abstract class AbstractPrincipal implements IInfoObject
{
    public abstract IProfileValues getProfileValues();
}
