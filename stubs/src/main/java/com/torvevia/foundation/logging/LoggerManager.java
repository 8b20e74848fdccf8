/* Stand-in for the shared library's logger factory: hands out ILoggers that write through log4j 1.2. */
package com.torvevia.foundation.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerManager
{
    public static ILogger getLogger(Class clazz)
    {
        return new Log4jLogger(Logger.getLogger(clazz));
    }

    public static ILogger getLogger(String name)
    {
        return new Log4jLogger(Logger.getLogger(name));
    }

    private static class Log4jLogger implements ILogger
    {
        private final Logger m_logger;

        Log4jLogger(Logger logger)
        {
            m_logger = logger;
        }

        public boolean isFatalEnabled()
        {
            return m_logger.isEnabledFor(Level.FATAL);
        }

        public void fatal(Object message)
        {
            m_logger.fatal(message);
        }

        public void fatal(Object message, Throwable t)
        {
            m_logger.fatal(message, t);
        }

        public boolean isErrorEnabled()
        {
            return m_logger.isEnabledFor(Level.ERROR);
        }

        public void error(Object message)
        {
            m_logger.error(message);
        }

        public void error(Object message, Throwable t)
        {
            m_logger.error(message, t);
        }

        public boolean isWarnEnabled()
        {
            return m_logger.isEnabledFor(Level.WARN);
        }

        public void warn(Object message)
        {
            m_logger.warn(message);
        }

        public void warn(Object message, Throwable t)
        {
            m_logger.warn(message, t);
        }

        public boolean isInfoEnabled()
        {
            return m_logger.isInfoEnabled();
        }

        public void info(Object message)
        {
            m_logger.info(message);
        }

        public void info(Object message, Throwable t)
        {
            m_logger.info(message, t);
        }

        public boolean isDebugEnabled()
        {
            return m_logger.isDebugEnabled();
        }

        public void debug(Object message)
        {
            m_logger.debug(message);
        }

        public void debug(Object message, Throwable t)
        {
            m_logger.debug(message, t);
        }

        public void assertTrue(boolean assertion)
        {
            assertTrue(assertion, "condition is false.");
        }

        public void assertTrue(boolean assertion, String msg)
        {
            if (!assertion)
                m_logger.error("Assertion failed: " + msg);
        }

        public void assertNotNull(Object object)
        {
            assertTrue(object != null, "reference is null.");
        }

        public void assertNotNull(Object object, String msg)
        {
            assertTrue(object != null, msg);
        }

        public void assertEqual(Object obj1, Object obj2)
        {
            assertTrue(obj1 == null ? obj2 == null : obj1.equals(obj2), obj1 + " is not equal to " + obj2 + ".");
        }

        public void logEntry(String className, String methodName, Object[] parameters)
        {
            if (m_logger.isDebugEnabled())
                m_logger.debug("Entering " + className + "." + methodName
                    + (parameters == null ? "" : " " + java.util.Arrays.asList(parameters)));
        }

        public Object logReturn(String className, String methodName, Object returnValue)
        {
            if (m_logger.isDebugEnabled())
                m_logger.debug("Leaving " + className + "." + methodName + " (" + returnValue + ")");
            return returnValue;
        }

        public void logReturn(String className, String methodName)
        {
            if (m_logger.isDebugEnabled())
                m_logger.debug("Leaving " + className + "." + methodName);
        }
    }
}
