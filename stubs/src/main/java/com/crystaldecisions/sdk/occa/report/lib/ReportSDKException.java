/* Stand-in for the report engine's client exception: an engine error with its error code
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.lib;

public class ReportSDKException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int m_errorCode;

    public ReportSDKException(int errorCode, String message)
    {
        super(message);
        m_errorCode = errorCode;
    }

    public int errorCode()
    {
        return m_errorCode;
    }

    /** Always throws a ReportSDKException with the given code and message; the message id is not kept. */
    public static void throwReportSDKException(String messageId, int errorCode, String message)
        throws ReportSDKException
    {
        throw new ReportSDKException(errorCode, message);
    }
}
