/* Stand-in for the report engine's cursor provider of a report source
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.reportsource;

import com.crystaldecisions.sdk.occa.report.data.ICursor;
import com.crystaldecisions.sdk.occa.report.data.IFilter;
import com.crystaldecisions.sdk.occa.report.data.IRowsetMetaData;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public interface IReportSourceRowsetProvider
{
    ICursor createSearchCursor(RequestContext requestContext, Object groupPath, IRowsetMetaData metaData,
        IFilter filter, boolean searchAll, int batchSize) throws ReportSDKException;

    ICursor createRowsetCursor(RequestContext requestContext, Object groupPath, IRowsetMetaData metaData,
        int batchSize, int numCachedBatches) throws ReportSDKException;
}
