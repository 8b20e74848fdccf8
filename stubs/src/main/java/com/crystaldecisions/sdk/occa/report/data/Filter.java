/* Stand-in for the report engine's record filter given as formula text
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public class Filter implements IFilter
{
    private String m_text;

    public void setFreeEditingText(String text)
    {
        m_text = text;
    }

    /** The formula text (read by the report engine's search cursor). */
    public String getFreeEditingText()
    {
        return m_text;
    }
}
