/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IFormatInfo). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IFormatInfo
{
    String getFormatString();
}
