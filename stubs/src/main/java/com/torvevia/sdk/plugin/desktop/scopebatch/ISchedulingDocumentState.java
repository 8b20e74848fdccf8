/* Stand-in for the platform's client API: the scheduling state of one source document of a scope batch. */
package com.torvevia.sdk.plugin.desktop.scopebatch;

public interface ISchedulingDocumentState
{
    int getSourceDocumentID();

    /** 1 running, 2 failed, 3 succeeded. */
    int getStatus();

    void setStatus(int status);
}
