/* Stand-in for the report engine's data definition of an open report
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.data;

public interface IDataDefinition
{
    Fields getResultFields();
}
