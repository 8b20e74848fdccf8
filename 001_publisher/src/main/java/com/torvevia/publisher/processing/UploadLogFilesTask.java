package com.torvevia.publisher.processing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.PublicationLogger;

/**
 *  Wakes up every 2 minutes to upload log files. 
 *  Stops when told to.
 */
public class UploadLogFilesTask implements Runnable
{
    /**
     * The logger used to log all messages.
     */
    private static ILogger LOG = LoggerManager.getLogger(UploadLogFilesTask.class);
    
    /**
     * Interval between uploads in milliseconds: 120000 ms = 2 minutes.
     */
    private static final int TWO_MINUTE = 120000;
    
    private final PublicationLogger m_publicationLogger;
    
    /**
     * Both flags are read and written only inside synchronized methods, which makes changes
     * visible across threads.
     */
    private boolean m_shouldStop = false;
    
    /**
     * Starts true so stopUploading returns at once if run was never started.
     */
    private boolean m_isStopped = true;
    
    public UploadLogFilesTask(PublicationLogger pubLogger)
    {
        m_publicationLogger = pubLogger;
    }
    
    /*
     * Uploads the log files every 2 minutes until told to stop
     */
    public synchronized void run()
    {
        // The whole loop holds the monitor, but wait() releases it so stopUploading can get in and
        // set the stop flag.
        m_isStopped = false;
        try
        {
            long lastUploadTime = System.currentTimeMillis();
            if (m_publicationLogger == null)
            {
                // Nothing to upload without a logger.
                return;
            }

            while (!m_shouldStop)
            {
                // E.g. last upload at t=0 and now at t=30000 gives 90000 ms still to wait; on the
                // first pass this is the full interval.
                long timeToWait = (lastUploadTime + TWO_MINUTE) - System.currentTimeMillis();
                if (timeToWait <= 0)
                {
                    try
                    {
                        m_publicationLogger.uploadLogContents();
                    }
                    catch (PublishingException.UploadLogException upe)
                    {
                        // It's acceptable if the upload failed. So just skip this attempt.
                        LOG.warn("Failed to upload log files. Will try again in 2 minutes.", upe);
                    }
                    catch (Exception e)
                    {
                        // Any other exception stops the thread since we cannot proceed.
                        LOG.error("Failed to upload log files.", e);
                        // Leaving here still runs the outer finally, so a waiting stopUploading is
                        // woken.
                        return;
                    }
                    finally
                    {
                        // Runs even after a failed upload, so the next attempt waits the full
                        // interval instead of retrying right away.
                        lastUploadTime = System.currentTimeMillis();
                        timeToWait = TWO_MINUTE;
                    }
                }
                
                try
                {
                    // Waking early through notify or a spurious wakeup is fine: the loop checks
                    // the stop flag and works out the remaining wait again.
                    wait(timeToWait);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
        finally
        {
            m_isStopped = true;
            // Wakes a caller blocked in stopUploading waiting for m_isStopped to become true.
            notify();
        }
    }
    
    public synchronized void stopUploading()
    {
        m_shouldStop = true;
        // Wakes the upload loop from its timed wait so it sees the stop flag without waiting out
        // the interval.
        notify();

        // Blocks until run has left its loop; an interrupt returns early, before the task has
        // actually stopped.
        while (!m_isStopped)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

}
