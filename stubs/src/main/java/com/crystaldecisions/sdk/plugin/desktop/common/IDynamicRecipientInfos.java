/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IDynamicRecipientInfos). */
package com.crystaldecisions.sdk.plugin.desktop.common;

import java.util.Iterator;

public interface IDynamicRecipientInfos
{
    int size();

    IDynamicRecipientInfo getProfileValue(int index);

    IDynamicRecipientInfo add();

    Iterator<IDynamicRecipientInfo> iterator();
}
