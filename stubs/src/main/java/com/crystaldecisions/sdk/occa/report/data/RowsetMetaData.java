/* Stand-in for the report engine's description of the columns a cursor hands out: its data fields,
   in the order of the record values (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public class RowsetMetaData implements IRowsetMetaData
{
    private Fields m_fields = new Fields();

    public Fields getDataFields()
    {
        return m_fields;
    }

    public void setDataFields(Fields fields)
    {
        m_fields = fields;
    }
}
