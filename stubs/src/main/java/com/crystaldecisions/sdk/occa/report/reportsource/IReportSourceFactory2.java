/* Stand-in for the report engine's service that opens a repository document as a report source
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.reportsource;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.util.Locale;

public interface IReportSourceFactory2
{
    IReportSource createReportSource(IInfoObject document, Locale locale) throws ReportSDKException;
}
