package com.torvevia.publisher.common.internal;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.publisher.common.ILoggerAdapter;

/**
 * Adapter over the admin log that the distribution-complete context hands to plug-ins.
 */
public class LoggerAdapter implements ILoggerAdapter
{
    private final ILogger m_logger;

    public LoggerAdapter(ILogger logger)
    {
        // The logger is stored as given; null is not checked.
        m_logger = logger;
    }
}
