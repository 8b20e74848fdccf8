/* Stand-in for the platform's client API: the attachments of the e-mail destination. */
package com.crystaldecisions.sdk.plugin.destination.smtp;

public interface IAttachments
{
    int size();

    Object get(int index);

    void clear();

    void add(String mimeType, String embedName);
}
