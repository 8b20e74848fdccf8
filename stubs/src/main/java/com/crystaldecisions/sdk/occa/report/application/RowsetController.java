/* Stand-in for the report engine's controller of an open report's rows: batch size, refresh, cursors
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.application;

import com.crystaldecisions.sdk.occa.report.data.ICursor;
import com.crystaldecisions.sdk.occa.report.data.IRowsetMetaData;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public interface RowsetController
{
    int getRowsetBatchSize() throws ReportSDKException;

    void setRowsetBatchSize(int batchSize) throws ReportSDKException;

    void refresh() throws ReportSDKException;

    void setNumOfCachedBatches(int numBatches) throws ReportSDKException;

    /** A cursor over all rows; groupPath null for the whole report. */
    ICursor createCursor(Object groupPath, IRowsetMetaData metaData) throws ReportSDKException;
}
