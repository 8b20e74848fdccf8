/*
 * Looks up localized message strings by code in a single resource bundle, caching each locale's
 * bundle in a static map shared by all callers. get picks the default locale when none is given,
 * loads and caches the bundle on the first request for that locale, and returns null after logging
 * when the bundle or the code is missing.
 */
package com.torvevia.publisher.resource;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class allows for the consolidation of the resource bundle into a common
 * location for all modules.
 */
public class ResourceManager
{
    public static final String PERSONALIZATION_NOT_AVAIL = "PUBPROCINT001";

	private static ILogger LOG = LoggerManager.getLogger( ResourceManager.class );

    /**
     * Resource bundles per locale; a null value means the bundle could not be loaded.
     */
    private static Map<Locale, ResourceBundle> s_bundles = new HashMap<Locale, ResourceBundle>();

    /**
     * The path to the property files
     */
    private static String PUBLICATION_RESOURCE_PATH = "com/torvevia/publisher/resource/PublicationProcessingResources";

    public static String get(String code, Locale locale)
    {
        // The default locale then also becomes the cache key.
        if(locale == null)
            locale = Locale.getDefault();

        ResourceBundle bundle;
        // Locking the map makes the check and put one step, so two first calls for the same locale
        // load the bundle only once and the HashMap is never changed concurrently.
        synchronized( s_bundles )
        {
            if(!s_bundles.containsKey(locale))
            {
                try
                {
                    bundle = ResourceBundle.getBundle(PUBLICATION_RESOURCE_PATH, locale);
                }
                catch( MissingResourceException mre )
                {
                    LOG.error( "Unable to retrieve resource bundle '"+PUBLICATION_RESOURCE_PATH+"' for locale: " + locale.toString(), mre );
                    bundle = null;
                }

                // A failed load is cached as null, so later calls for that locale return null at
                // once without retrying or logging again.
                s_bundles.put(locale, bundle);
            }
            else
            {
                bundle = s_bundles.get(locale);
            }
        }

        if( bundle == null )
        {
            return null;
        }

        try
        {
            return bundle.getString(code);
        }
        catch( MissingResourceException e )
        {
            // A missing code is logged at warn level and returned as null rather than thrown.
            LOG.warn("caught exception while fetching resource: " + code, e);
            return null;
        }
    }

}
