/* Stand-in for the report engine's property bag: named values a report source hands back
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.lib;

public interface PropertyBag
{
    boolean containsKey(Object key);

    Object get(Object key);
}
