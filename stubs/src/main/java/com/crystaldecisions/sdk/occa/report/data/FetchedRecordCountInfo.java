/* Stand-in for the report engine's record count request of a cursor
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public class FetchedRecordCountInfo
{
}
