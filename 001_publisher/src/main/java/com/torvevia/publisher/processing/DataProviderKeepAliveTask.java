package com.torvevia.publisher.processing;

import com.torvevia.publisher.dynamicrecipients.IDataProvider;

/**
 * Pings the data provider about once a minute until stopPinging is called, a ping fails, or the
 * thread is interrupted.
 */
class DataProviderKeepAliveTask implements Runnable
{
    private static final int	ONE_MINUTE		= 60 * 1000;

    private final IDataProvider	m_dataProvider;
    private boolean				m_shouldStop	= false;
    private boolean				m_isStopped		= true;

    public DataProviderKeepAliveTask(IDataProvider dataProvider)
    {
        m_dataProvider = dataProvider;
    }

    /**
     * This runs holding the monitor for its whole loop; wait releases it so that stopPinging can
     * get in.
     */
    public synchronized void run()
    {
        m_isStopped = false;

        try
        {
            // Timing starts here, so the first ping comes about one minute after start.
            long lastPingTime = System.currentTimeMillis();

            if (m_dataProvider == null)
            {
                return;
            }

            while (!m_shouldStop)
            {
                // Computed from the last ping, so an early wake-up waits only the remaining time
                // rather than a full minute.
                long timeToWait = (lastPingTime + ONE_MINUTE) - System.currentTimeMillis();

                if (timeToWait <= 0)
                {
                    // keep the provider alive
                    try
                    {
                        m_dataProvider.keepAlive();
                    }
                    catch (Exception e)
                    {
                        // Catch all exception from the keepAlive() call since
                        // the plugin code might throw other unexpected exceptions
                        // If anything goes wrong keeping the connection alive
                        // abort the keepalive thread
                        return;
                    }
                    // and set the time-to-wait
                    lastPingTime = System.currentTimeMillis();
                    timeToWait = ONE_MINUTE;
                }

                // wait until the next ping is due or until stopped
                try
                {
                    wait(timeToWait);
                }
                catch (InterruptedException e)
                {
                    // if another task is interrupting while processing scopes
                    // there is no reason to keep pinging the
                    // connection since we don't need the results anyways
                    return;
                }
            }
        }
        finally
        {
            // Always marks the task stopped and wakes stopPinging, whether it exits normally,
            // early or through an exception.
            m_isStopped = true;
            notify();
        }
    }

    /**
     * Blocks until run has exited; if run never started, m_isStopped is still true and this
     * returns at once.
     */
    public synchronized void stopPinging()
    {
        m_shouldStop = true;
        notify();
        // wait for the keep alive thread to exit before continuing
        // in the processing so that its db connections are closed
        while (!m_isStopped)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // some other thread is interrupting the wait!?!
                // bail and return
                return;
            }
        }
    }
}
