/* Stand-in for the report engine's description of the columns a cursor hands out
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public interface IRowsetMetaData
{
}
