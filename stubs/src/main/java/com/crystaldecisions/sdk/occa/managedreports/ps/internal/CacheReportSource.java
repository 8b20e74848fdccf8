/* Stand-in for the report engine's report source over a document's saved data, with its cursors
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.managedreports.ps.internal;

import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;
import com.crystaldecisions.sdk.occa.report.reportsource.IReportSource;
import com.crystaldecisions.sdk.occa.report.reportsource.IReportSourceRowsetProvider;

public interface CacheReportSource extends IReportSource, IReportSourceRowsetProvider
{
    void refresh() throws ReportSDKException;
}
