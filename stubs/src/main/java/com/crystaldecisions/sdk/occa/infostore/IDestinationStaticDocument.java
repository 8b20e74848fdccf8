/* Stand-in for the platform's repository client API: one static document sent to a destination. */
package com.crystaldecisions.sdk.occa.infostore;

public interface IDestinationStaticDocument
{
    int getStaticDocumentID();
}
