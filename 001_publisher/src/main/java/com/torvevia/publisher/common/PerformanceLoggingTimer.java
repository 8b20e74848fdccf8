/*
 * Measures the elapsed time between startTimer and stop with System.nanoTime and logs it in
 * seconds at info level.
 */
package com.torvevia.publisher.common;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

public class PerformanceLoggingTimer
{
	private static final ILogger LOG = LoggerManager.getLogger(PerformanceLoggingTimer.class);
	
	private static final double NANOSECONDS_PER_SECOND = 1000000000.0;
	
	private final String m_description;
	private final long m_startTime;

	private PerformanceLoggingTimer(String description)
	{
		m_description = description;
		m_startTime = System.nanoTime();
	}

	/**
	 * Start a new timer.  Remember to call stop on the returned timer.
	 */
	public static PerformanceLoggingTimer startTimer(String description)
	{
		return new PerformanceLoggingTimer(description);
	}

	public void stop()
	{
		// The end time is read only when info logging is on, and each stop call measures from the
		// same start, so 2,500,000,000 ns logs as 2.5 s.
		if (LOG.isInfoEnabled())
		{
			long endTime = System.nanoTime();
			double elapsedTime = ((endTime - m_startTime) / NANOSECONDS_PER_SECOND);
			LOG.info(m_description + " took " + elapsedTime + " s");
		}
	}
}
