/* Stand-in for the report engine's description of the columns a cursor hands out: its data fields,
   in the order of the record values (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public class RowsetMetaData implements IRowsetMetaData
{
    public Fields getDataFields()
    {
        throw new UnsupportedOperationException();
    }

    public void setDataFields(Fields fields)
    {
        throw new UnsupportedOperationException();
    }
}
