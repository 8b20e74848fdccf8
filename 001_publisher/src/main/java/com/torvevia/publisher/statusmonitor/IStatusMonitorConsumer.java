package com.torvevia.publisher.statusmonitor;

import java.util.Locale;

/** The interface implemented by clients that use StatusMonitor.waitForJob().
  */
public interface IStatusMonitorConsumer
{
      /** StatusMonitor.waitForJob() calls this function whenever a job completes execution.
        * @param jobStatus The status of the completed job.
        */
      void onJobComplete(JobStatus jobStatus);

      /**
       * Supplies the locale for error and status text; when the consumer is null, queries run with
       * a null locale.
       */
      public Locale getLocale();
}
