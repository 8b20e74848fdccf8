/* Stand-in for the platform's client API: a repository object holding a file of any type. */
package com.torvevia.sdk.plugin.desktop.agnostic;

public interface IAgnostic extends com.crystaldecisions.sdk.occa.infostore.IInfoObject
{
    String getMimeType();

    void setMimeType(String mimeType);
}
