/* Stand-in for the platform's client API: one attachment of the e-mail destination. */
package com.crystaldecisions.sdk.plugin.destination.smtp;

public interface IAttachment
{
    String getEmbedName();

    String getMimeType();
}
