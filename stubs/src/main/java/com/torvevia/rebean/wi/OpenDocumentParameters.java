/* Stand-in for the query-document engine's options for opening a document. */
package com.torvevia.rebean.wi;

public class OpenDocumentParameters
{
    private boolean m_ignoreRefreshOnOpen;

    public void setIgnoreRefreshOnOpen(boolean ignoreRefreshOnOpen)
    {
        m_ignoreRefreshOnOpen = ignoreRefreshOnOpen;
    }
}
