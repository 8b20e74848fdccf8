/* Stand-in for the report engine's controller that searches an open report's rows
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.application;

import com.crystaldecisions.sdk.occa.report.data.ICursor;
import com.crystaldecisions.sdk.occa.report.data.IFilter;
import com.crystaldecisions.sdk.occa.report.data.IRowsetMetaData;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public interface SearchController
{
    /** A cursor over the rows that pass the filter; groupPath null for the whole report. */
    ICursor createCursor(Object groupPath, IRowsetMetaData metaData, IFilter filter, boolean searchAll)
        throws ReportSDKException;
}
