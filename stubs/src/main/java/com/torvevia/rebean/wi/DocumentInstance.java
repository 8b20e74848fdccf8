/* Stand-in for the query-document engine's open document: its data providers, refresh and storage token. */
package com.torvevia.rebean.wi;

public interface DocumentInstance
{
    DataProviders getDataProviders();

    void refresh();

    boolean getMustFillContexts();

    boolean getMustFillPrompts();

    String getStorageToken();

    boolean keepAlive();

    void closeDocument();
}
