/* Stand-in for the platform's client API: inbox destination options: target name of one document. */
package com.crystaldecisions.sdk.plugin.destination.managed;

public interface IOptionsPerDoc
{
    String getTargetObjectName();
}
