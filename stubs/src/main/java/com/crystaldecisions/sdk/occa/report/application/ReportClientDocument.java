/* Stand-in for the report engine's open report document and its controllers
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.application;

import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;
import com.crystaldecisions.sdk.occa.report.reportsource.IReportSource;

public interface ReportClientDocument
{
    boolean isOpen();

    void close() throws ReportSDKException;

    DataDefController getDataDefController() throws ReportSDKException;

    RowsetController getRowsetController() throws ReportSDKException;

    SearchController getSearchController() throws ReportSDKException;

    IReportSource getReportSource() throws ReportSDKException;
}
