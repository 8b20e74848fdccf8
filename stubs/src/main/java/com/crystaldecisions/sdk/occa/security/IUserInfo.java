/* Stand-in for the platform's client API: the logged-on user of a security session. */
package com.crystaldecisions.sdk.occa.security;

import java.util.Locale;
import com.crystaldecisions.sdk.exception.SDKException;

public interface IUserInfo
{
    int getUserID();

    Locale getLocale() throws SDKException;
}
