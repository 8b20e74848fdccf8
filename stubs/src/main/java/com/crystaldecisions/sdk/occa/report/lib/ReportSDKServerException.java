/* Stand-in for the report engine's exception for an error reported by the report server
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.lib;

public class ReportSDKServerException extends ReportSDKException
{
    private static final long serialVersionUID = 1L;

    public ReportSDKServerException(int errorCode, String message)
    {
        super(errorCode, message);
    }
}
