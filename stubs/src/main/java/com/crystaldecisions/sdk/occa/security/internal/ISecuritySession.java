/* Stand-in for the platform's client API: a logged-on security session. */
package com.crystaldecisions.sdk.occa.security.internal;

import com.crystaldecisions.sdk.occa.security.IUserInfo;
import java.util.Locale;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.security.IRightsAdminEx;
import com.crystaldecisions.sdk.occa.security.ISecCacheControllerAdmin;

public interface ISecuritySession
{
    IUserInfo getUserInfo();

    String getSessionID();

    Locale getLocale() throws SDKException;

    /** The name of the cluster the session is logged on to. */
    String getClusterName();

    IRightsAdminEx getRightsAdminEx() throws SDKException;

    ISecCacheControllerAdmin getSecCacheAdminEx() throws SDKException;
}
