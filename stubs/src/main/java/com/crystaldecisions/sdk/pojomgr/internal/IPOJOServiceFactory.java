/* Stand-in for the platform's client API: a factory of an in-process platform service. */
package com.crystaldecisions.sdk.pojomgr.internal;

public interface IPOJOServiceFactory
{
}
