/* Stand-in for the query-document engine's report engine: opens documents by id or storage token. */
package com.torvevia.rebean.wi;

public interface ReportEngine
{
    DocumentInstance openDocument(int documentId, OpenDocumentParameters params);

    boolean isStorageTokenValid(String storageToken);

    DocumentInstance getDocumentFromStorageToken(String storageToken);
}
