/* Stand-in for the report engine's controller of an open report's data definition
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.application;

import com.crystaldecisions.sdk.occa.report.data.IDataDefinition;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public interface DataDefController
{
    FormulaFieldController getFormulaFieldController() throws ReportSDKException;

    IDataDefinition getDataDefinition() throws ReportSDKException;
}
