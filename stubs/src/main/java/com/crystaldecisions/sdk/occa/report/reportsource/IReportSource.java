/* Stand-in for the report engine's report source: a report opened for reading its fields
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.reportsource;

import com.crystaldecisions.sdk.occa.report.lib.PropertyBag;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public interface IReportSource
{
    /** The report's fields, keyed by kind ("ResultFields", "GroupConditionFields"); options chooses the kinds. */
    PropertyBag getFields(RequestContext requestContext, String groupPath, int options) throws ReportSDKException;

    void dispose() throws ReportSDKException;
}
