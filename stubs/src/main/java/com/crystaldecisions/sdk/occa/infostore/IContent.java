/* Stand-in for the platform's repository client API: the content part of a repository object. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IContent
{
    String getMimeType();
}
