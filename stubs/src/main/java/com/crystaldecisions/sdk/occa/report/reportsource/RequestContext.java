/* Stand-in for the report engine's request context passed with report source calls
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.reportsource;

public class RequestContext
{
    private ReportStateInfo m_stateInfo;

    public void setReportStateInfo(ReportStateInfo stateInfo)
    {
        m_stateInfo = stateInfo;
    }
}
