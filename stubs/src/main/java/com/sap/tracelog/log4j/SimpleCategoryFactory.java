/* Stand-in for the tracing library's log4j logger factory: makes plain log4j loggers. */
package com.sap.tracelog.log4j;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class SimpleCategoryFactory implements LoggerFactory
{
    public Logger makeNewLoggerInstance(String name)
    {
        return new Logger(name)
        {
        };
    }
}
