/* Stand-in for the platform's client API: publication settings and document processing info of repository objects (IFormatInfos). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IFormatInfos extends java.util.List<IFormatInfo>
{
}
