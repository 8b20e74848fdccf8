package com.torvevia.publisher.dynamicrecipients.rebean;

import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Manage multi-locale resource bundle. 
 * Subclass defines a "property file name" to identify the
 * property file and then calls the static methods
 * to get the resource bundle/resource string based on locale.
 * 
 * This function will remember what locale has been allocated 
 * and not try to create it the 2nd time.
 */
public abstract class ResourceManager
{
	/**
	 * Cache of resource bundles keyed by file name and language
	 */
	private static Hashtable RESOURCEBUNDLES = new Hashtable();


	/**
	 * Get the resource bundle specified with the resoucefile name and locale.
	 */
	public static ResourceBundle getResource(String resourceFileName, Locale locale)
	{
		// A null locale means the JVM default. The cache key is built from whichever locale is
		// finally used.
		if (locale == null)
		{
			locale = Locale.getDefault();
		}
		
		//Get the language code
		String language = locale.getLanguage();
		// The key holds only the file name and language, so en_US and en_GB share a single cached
		// bundle. The first bundle loaded for a language wins.
		String constructLanguage = resourceFileName + "_" + language;
		//Traditional Chinese locales share the resource files named zh_TW
		if (language != null && (language.equalsIgnoreCase("zh")))
		{
			//Special process for Taiwan, Hong Kong, Macau and Malaysia's traditional Chinese
			//We will keep resource file named as zh_TW
			String country = locale.getCountry();
			// A zh locale with a country other than the four listed, or with no country, keeps the
			// key "name_zh" and its own locale.
			if (country != null && country.length() > 0)
			{
				country = country.toUpperCase();
				if (country.equals("TW") 
					|| country.equals("HK")
					|| country.equals("MO")
					|| country.equals("MY"))
				{
					constructLanguage += "_" + "TW";
					// The locale is also swapped to zh_TW so that getBundle loads the same files
					// the "_TW" key stands for.
					locale = Locale.TRADITIONAL_CHINESE;
				}
			}
		}
		
		// The Hashtable is synchronized per call, but get and put are separate steps. Two threads
		// may both load the bundle, and the last put wins.
		ResourceBundle res = (ResourceBundle) RESOURCEBUNDLES.get(constructLanguage);
		if (res == null)
		{
			// getBundle throws MissingResourceException when no file matches even after fallback,
			// and nothing is cached in that case.
			res = ResourceBundle.getBundle(resourceFileName, locale);
			RESOURCEBUNDLES.put(constructLanguage, res);
		}

		return res;
	}
	

	public static String getString (String resourceFileName, String key, Locale locale)
		throws MissingResourceException
	{
		ResourceBundle res = getResource(resourceFileName, locale);
		return res.getString(key);
	}
}
