package com.torvevia.publisher.dynamicrecipients.rebean;

import java.sql.SQLException;
import java.util.Locale;

/**
 * this class is to help handling SQLException in the data provider plugin.
 */
public class ExceptionHandler
{
    /**
     * Codes 100 to 102 cover rowset and result set access errors, and each code is passed as the
     * vendor code of the thrown SQLException.
     */
    public static final int ERR_ROWSET_NOT_FETCHED = 100;
    public static final int ERR_RESULTSET_READONLY = 101;
    public static final int ERR_RESULTSET_INVALID_COLUMN = 102;

    public static final int ERR_RESULTSET_CONVERT_TO_STREAM = 202;

    public static final int ERR_RESULTSET_DATA_TYPE_MISMATCH = 301;
    public static final int ERR_DOCUMENTNOTFOUND = 302;

    /**
     * throw a localized SQLException to the upper layer
     * 
     * @param key
     *            the key of this error message
     * @param exceptionCode
     *            the exception code
     * @param theLocale
     *            the locale that the message needs to be localised. if it is
     *            null, default locale will be used.
     * @param params
     *            the parameters in that message.
     * @throws SQLException
     */
    static void throwSQLException(String key, int exceptionCode, Locale theLocale, Object[] params)
            throws SQLException
    {
        // A null locale is passed through, and ResourceManager then falls back to the default
        // locale. A missing key throws MissingResourceException instead of SQLException.
        final String msg = REDataProviderResourceManager.getStringWithParams(key, theLocale, params);
        // The SQLState is always empty, so callers must tell errors apart by the vendor code
        // alone.
        throw new SQLException(msg, "", exceptionCode);
    }

    /**
     * Throw SQLException with localized message
     * 
     * @param e
     *            the exception
     * @param exceptionCode
     *            the exception code that is about to throw
     * @throws SQLException
     */
    static void throwSQLException(final Exception e, final int exceptionCode) throws SQLException
    {
        // Only the message and code are carried over. The cause is not attached, so the original
        // stack trace is lost.
        throw new SQLException(e.getLocalizedMessage(), "", exceptionCode);
    }
}
