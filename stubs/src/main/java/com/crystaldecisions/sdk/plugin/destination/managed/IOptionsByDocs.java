/* Stand-in for the platform's client API: inbox destination options: target names per document. */
package com.crystaldecisions.sdk.plugin.destination.managed;

public interface IOptionsByDocs
{
    IOptionsPerDoc getDoc(int documentID);
}
