/* Stand-in for the query-document engine's service entry point: hands out the report engine for a document kind
 * or a storage token (declared for the query-document data provider's calls). */
package com.torvevia.rebean.wi;

public interface ReportEngines
{
    /** The kinds of report engine: query documents and full-client documents. */
    enum ReportEngineType
    {
        WI_REPORT_ENGINE,
        FC_REPORT_ENGINE
    }

    ReportEngine getService(ReportEngineType type);

    ReportEngine getServiceFromStorageToken(String storageToken);

    void close();
}
