/*
 * Drives StatusMonitor.waitForJobsToComplete with a Queryer that reports one fixed status for
 * every job and counts how often it is asked. One test expects a single poll to see three finished
 * jobs. The other expects a wait begun on an interrupted thread to return false and leave the
 * interrupt flag set.
 */
package com.torvevia.publisher.statusmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Waiting for the jobs of a scope batch: polls of the job statuses until every job is done. */
public class StatusMonitorTest
{
    /** Answers each job with the given status and counts the polls. */
    private static class Queryer implements StatusMonitor.StatusQueryer
    {
        final int m_status;
        /**
         * Incremented on every queryForStatus call, so a test can tell how many polls a wait made.
         */
        int m_polls;

        Queryer(int status)
        {
            m_status = status;
        }

        public Map queryForStatus(Collection jobs)
        {
            m_polls++;
            Map<Integer, JobStatus> statuses = new HashMap<Integer, JobStatus>();
            for (Object job : jobs)
            {
                statuses.put((Integer) job, new JobStatus((Integer) job, m_status));
            }
            return statuses;
        }
    }

    @Test
    public void jobsDoneTogetherAreAllSeenInOnePoll() throws Exception
    {
        Queryer queryer = new Queryer(1);
        assertTrue(StatusMonitor.waitForJobsToComplete(Arrays.asList(1, 2, 3), 0.5, null, queryer));
        // All jobs are done in the first answer, so no second poll is made.
        assertEquals(1, queryer.m_polls);
    }

    @Test(timeout = 10000)
    public void anInterruptedWaitGivesUpAndKeepsTheInterrupt() throws Exception
    {
        Thread.currentThread().interrupt();
        assertFalse(StatusMonitor.waitForJobsToComplete(Arrays.asList(1), 0.5, null, new Queryer(0)));
        // Thread.interrupted both checks and clears the flag, so later tests do not start
        // interrupted.
        assertTrue(Thread.interrupted());
    }
}
