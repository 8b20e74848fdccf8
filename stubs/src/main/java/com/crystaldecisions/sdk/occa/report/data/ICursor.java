/* Stand-in for the report engine's cursor over the rows of a report's data (0-based record numbers)
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public interface ICursor
{
    void addNew() throws ReportSDKException;

    void delete() throws ReportSDKException;

    Record getCurrentRecord() throws ReportSDKException;

    int getCurrentRecordNumber() throws ReportSDKException;

    boolean getIsTotalRecordKnown() throws ReportSDKException;

    int getRecordCount(FetchedRecordCountInfo countInfo) throws ReportSDKException;

    boolean isEOF() throws ReportSDKException;

    void moveFirst() throws ReportSDKException;

    void moveLast() throws ReportSDKException;

    boolean moveNext() throws ReportSDKException;

    boolean movePrevious() throws ReportSDKException;

    boolean moveTo(int index) throws ReportSDKException;
}
