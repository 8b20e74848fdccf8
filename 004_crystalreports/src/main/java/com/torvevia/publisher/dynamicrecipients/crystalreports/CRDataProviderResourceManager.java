package com.torvevia.publisher.dynamicrecipients.crystalreports;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Manages the string resources of the report data provider.
 */
public class CRDataProviderResourceManager
{
    private static final String propertyFileName = "crDataProviderStrings";

    /**
     * Gets the resource string of the key; a null locale means the default locale.
     */
    public static String getString(String key, Locale locale) throws MissingResourceException
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }
        // ResourceBundle.getBundle falls back to the base bundle when no bundle exists for the
        // locale. It throws MissingResourceException when neither the bundle nor the key is found.
        return ResourceBundle.getBundle(propertyFileName, locale).getString(key);
    }

    /**
     * Gets the resource string with parameters, specified as {0}, {1}... If params is null, the
     * resource string is returned without parameter substitution.
     */
    public static String getStringWithParams(String key, Locale locale, Object params[])
    {
        final String baseString = getString(key, locale);

        if (params == null)
            return baseString;

        // MessageFormat treats a single quote as an escape, so a pattern must write a literal
        // apostrophe as two quotes. The same text returned with null params keeps both quotes.
        MessageFormat messageFormat = new MessageFormat(baseString);
        return messageFormat.format(params);
    }
}
