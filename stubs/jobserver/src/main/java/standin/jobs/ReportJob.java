// Part of the stand-in job server: the instance of a scheduled report.
package standin.jobs;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import standin.InfoStore;
import standin.JobRunner;
import standin.Table;

/**
 * Runs a report instance (kind CrystalReport; the publication's jobs are taken by the runners listed before this
 * one): the instance takes the report's data, its table (SI_DATA), and fails when the report has none.
 */
public class ReportJob implements JobRunner
{
    public boolean accepts(IInfoObject job) throws Exception
    {
        return "CrystalReport".equalsIgnoreCase(job.getKind());
    }

    public void run(IInfoObject job, InfoStore serverStore) throws Exception
    {
        if (Table.of((PropertyBag) job.properties()) == null)
        {
            throw new IllegalStateException("The report \"" + job.getTitle() + "\" has no data.");
        }
    }
}
