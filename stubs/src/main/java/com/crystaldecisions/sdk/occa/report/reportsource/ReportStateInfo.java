/* Stand-in for the report engine's state of a report kept with a request context
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.reportsource;

public class ReportStateInfo
{
}
