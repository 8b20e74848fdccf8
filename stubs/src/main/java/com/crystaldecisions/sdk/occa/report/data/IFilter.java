/* Stand-in for the report engine's record filter handed to a search cursor
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public interface IFilter
{
}
