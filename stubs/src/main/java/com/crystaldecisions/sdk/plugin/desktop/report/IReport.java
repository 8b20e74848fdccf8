/* Stand-in for the platform's client API: a report document of the repository
   (declared for the report data provider's calls). */
package com.crystaldecisions.sdk.plugin.desktop.report;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

public interface IReport extends IInfoObject
{
    /** The engine that runs the report (SI_REPORT_ENGINE_TYPE); 0 for the next-generation engine. */
    int getReportEngineType();
}
