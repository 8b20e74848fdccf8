/* Stand-in for the report engine's record filter given as formula text
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public class Filter implements IFilter
{
    public void setFreeEditingText(String text)
    {
        throw new UnsupportedOperationException();
    }
}
