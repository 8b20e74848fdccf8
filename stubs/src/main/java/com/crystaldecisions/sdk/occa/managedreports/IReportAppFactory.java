/* Stand-in for the report engine's service that opens a repository document as a report document
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.managedreports;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.report.application.ReportClientDocument;

import java.util.Locale;

public interface IReportAppFactory
{
    ReportClientDocument openDocument(IInfoObject document, int options, Locale locale) throws SDKException;
}
