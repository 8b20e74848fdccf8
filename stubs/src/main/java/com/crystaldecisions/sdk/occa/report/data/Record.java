/* Stand-in for the report engine's record: one row of a cursor, its values in the order of the
   rowset's data fields (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public interface Record
{
    Object getValue(int index);
}
