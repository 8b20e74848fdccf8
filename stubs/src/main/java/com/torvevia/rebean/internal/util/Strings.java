/* Stand-in for the query-document engine's string helpers (declared for the query-document data provider's calls). */
package com.torvevia.rebean.internal.util;

public class Strings
{
    public static boolean isEmpty(String s)
    {
        return null == s || 0 == s.length();
    }

    public static String nullForEmpty(String s)
    {
        return isEmpty(s) ? null : s;
    }
}
