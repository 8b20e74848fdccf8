/* Stand-in for the report engine's formula field (a name and formula text)
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public class FormulaField
{
    public void setName(String name)
    {
        throw new UnsupportedOperationException();
    }

    public void setText(String text)
    {
        throw new UnsupportedOperationException();
    }
}
