/* Stand-in for the report engine's exception for a database logon failure
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.lib;

public class ReportSDKLogonException extends ReportSDKException
{
    private static final long serialVersionUID = 1L;

    public ReportSDKLogonException(int errorCode, String message)
    {
        super(errorCode, message);
    }
}
