/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IDynamicRecipientProfileValuesSet). */
package com.crystaldecisions.sdk.plugin.desktop.common;

import java.util.Iterator;

public interface IDynamicRecipientProfileValuesSet
{
    int size();

    IDynamicRecipientProfileValues getDynamicRecipientProfileValues(int index);

    IDynamicRecipientProfileValues add(String kind);

    Iterator iterator();
}
