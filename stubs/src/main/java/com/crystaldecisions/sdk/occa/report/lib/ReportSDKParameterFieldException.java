/* Stand-in for the report engine's exception for a missing or invalid parameter value
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.lib;

public class ReportSDKParameterFieldException extends ReportSDKException
{
    private static final long serialVersionUID = 1L;

    public ReportSDKParameterFieldException(int errorCode, String message)
    {
        super(errorCode, message);
    }
}
