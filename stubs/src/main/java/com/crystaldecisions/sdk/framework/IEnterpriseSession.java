/* Stand-in for the platform's client API: an enterprise session: the logged-on user's entry to the platform's services. */
package com.crystaldecisions.sdk.framework;

public interface IEnterpriseSession
{
    /** A platform service by name ("InfoStore", the report engines' factories...). */
    Object getService(String serviceName) throws com.crystaldecisions.sdk.exception.SDKException;

    /** The session in text form, from which the security manager makes a security session again. */
    String getSerializedSession();

    com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr getPluginManager() throws com.crystaldecisions.sdk.exception.SDKException;

    /** The system-wide settings of the platform (e.g. SI_PUBLICATION_RECIPIENT_LIMIT). */
    com.crystaldecisions.sdk.properties.IProperties getSystemInfoProperties() throws com.crystaldecisions.sdk.exception.SDKException;
}
