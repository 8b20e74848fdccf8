package com.torvevia.publisher.dynamicrecipients.crystalreports;

import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Helps the report data provider raise localized SQLExceptions and report engine exceptions.
 */
public class ExceptionHandler
{
    /**
     * Throws a SQLException with the localized message of the key.
     * 
     * @param key the key of the error message
     * @param exceptionCode the vendor code of the exception
     * @param theLocale the locale of the message; null for the default locale
     * @param params the parameters of the message, or null
     * @throws SQLException always
     */
    static void throwSQLException(String key, int exceptionCode, Locale theLocale, Object[] params)
            throws SQLException
    {
        // A missing key raises MissingResourceException from the lookup, and no SQLException is
        // thrown.
        final String msg = CRDataProviderResourceManager.getStringWithParams(key, theLocale, params);
        // The SQLState is always empty, so callers must tell errors apart by getErrorCode(), as
        // the tests do.
        throw new SQLException(msg, "", exceptionCode);
    }

    /**
     * Throws a SQLException with the localized message of the given exception.
     * 
     * @param e the exception
     * @param exceptionCode the vendor code of the exception
     * @throws SQLException always
     */
    static void throwSQLException(final Exception e, final int exceptionCode) throws SQLException
    {
        // Only the message and the code carry over to the SQLException; e is not set as its cause.
        // The message is null when e has none.
        throw new SQLException(e.getLocalizedMessage(), "", exceptionCode);
    }

    /**
     * Throws a ReportSDKException with the localized message of the key.
     * 
     * @param sdkId the message id of the report engine exception
     * @param key the key of the error message
     * @param exceptionCode the error code of the exception
     * @param theLocale the locale of the message; null for the default locale
     * @param params the parameters of the message, or null
     * @throws ReportSDKException always
     */
    static void throwReportSDKException(String sdkId, String key, int exceptionCode, Locale theLocale,
            Object[] params) throws ReportSDKException
    {
        final String msg = CRDataProviderResourceManager.getStringWithParams(key, theLocale, params);
        ReportSDKException.throwReportSDKException(sdkId, exceptionCode, msg);
    }
}
