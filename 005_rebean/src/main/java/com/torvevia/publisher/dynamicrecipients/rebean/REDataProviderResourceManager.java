package com.torvevia.publisher.dynamicrecipients.rebean;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * this class manages the strings resources file of the Data Provider.
 */
public class REDataProviderResourceManager extends ResourceManager
{
    private static final String propertyFileName = "dataProviderStrings";

    public static ResourceBundle getResource(Locale locale)
    {
        return getResource(propertyFileName, locale);
    }

    public static String getString(String key, Locale locale) throws MissingResourceException
    {
        return getString(propertyFileName, key, locale);
    }

    /**
     * Get the resource string with parameters. The parameters are specified as {0} or {1}... If parameter is null, the original resource string will be returned without
     * parameter substitution
     */
    public static String getStringWithParams(String key, Locale locale, Object params[])
    {
        // A missing key throws MissingResourceException to the caller.
        final String baseString = getString(key, locale);

        // With null params the text is returned unformatted, so quotes and braces in it are left
        // as they are.
        if (params == null)
            return baseString;

        // MessageFormat treats single quotes as escapes. For example, "doc {0}" with 302 gives
        // "doc 302", while '{0}' would stay literal.
        MessageFormat messageFormat = new MessageFormat(baseString);
        return messageFormat.format(params);
    }
}
