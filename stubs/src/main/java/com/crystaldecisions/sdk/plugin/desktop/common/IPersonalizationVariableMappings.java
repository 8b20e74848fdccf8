/* Stand-in for the platform's client API: the personalization variable mappings of a publication document (named by the plug-in API only). */
package com.crystaldecisions.sdk.plugin.desktop.common;

public interface IPersonalizationVariableMappings
{
}
