/* Stand-in for the platform's client API: dynamic recipients listed on a publication (rerun or excluded ones). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IPublicationDynamicRecipients
{
    int size();

    Object get(int index);
}
