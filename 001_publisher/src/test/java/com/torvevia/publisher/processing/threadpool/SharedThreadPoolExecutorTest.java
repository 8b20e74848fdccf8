package com.torvevia.publisher.processing.threadpool;

import static org.junit.Assert.assertThrows;

import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;

/** The pool that runs the scope batch handlers of every publication, job by job. */
public class SharedThreadPoolExecutorTest
{
    /**
     * The job expects two tasks but only gets a rejected one. If unregisterJob kept waiting for
     * that task, the timeout would fail the test.
     */
    @Test(timeout = 10000)
    public void aRejectedTaskDoesNotKeepItsJobFromEnding() throws Exception
    {
        SharedThreadPoolExecutor pool = new SharedThreadPoolExecutor(1);
        int job = pool.registerJob(2);
        pool.shutdown();
        assertThrows(RejectedExecutionException.class, () -> pool.execute(() -> { }, job));
        pool.unregisterJob(job);
    }
}
