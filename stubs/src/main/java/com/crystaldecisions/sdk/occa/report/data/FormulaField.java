/* Stand-in for the report engine's formula field (a name and formula text)
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public class FormulaField
{
    private String m_name;
    private String m_text;

    public void setName(String name)
    {
        m_name = name;
    }

    public void setText(String text)
    {
        m_text = text;
    }

    /** The formula text (read by the report engine when it checks the formula). */
    public String getText()
    {
        return m_text;
    }
}
