/* Stand-in for the platform's client API: publication settings: the options of a publishable plug-in. */
package com.torvevia.sdk.plugin.desktop.publication.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.torvevia.sdk.plugin.desktop.publication.IPublishablePluginOptions;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

public class PublishablePluginOptions
{
    /** The publishing options of the given document kind. */
    public static IPublishablePluginOptions getPublishablePluginOptions(IInfoStore infoStore, String kind)
        throws SDKException
    {
        throw new UnsupportedOperationException();
    }

    /** The publishing options of the given document kind, read through the given session. */
    public static IPublishablePluginOptions getPublishablePluginOptions(ISecuritySession session, String kind)
        throws SDKException
    {
        throw new UnsupportedOperationException();
    }
}
