/* Stand-in for the report engine's choice of field name used to show or look up a field
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public final class FieldDisplayNameFormat
{
    public static final FieldDisplayNameFormat longName = new FieldDisplayNameFormat();

    private FieldDisplayNameFormat()
    {
    }
}
