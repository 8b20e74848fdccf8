/* Stand-in for the report engine's controller of an open report's formulas
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.occa.report.application;

import com.crystaldecisions.sdk.occa.report.data.FormulaField;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

public interface FormulaFieldController
{
    /** Checks the formula's syntax; returns the error text, or null when it is valid. */
    String check(FormulaField formula) throws ReportSDKException;
}
