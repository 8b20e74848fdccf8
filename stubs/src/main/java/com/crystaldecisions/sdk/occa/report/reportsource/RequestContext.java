/* Stand-in for the report engine's request context passed with report source calls
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.reportsource;

public class RequestContext
{
    public void setReportStateInfo(ReportStateInfo stateInfo)
    {
        throw new UnsupportedOperationException();
    }
}
