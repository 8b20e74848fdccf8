/* Stand-in for the shared library's logger interface (LoggerManager hands its calls on to log4j 1.2). */
package com.torvevia.foundation.logging;

public interface ILogger
{
    boolean isFatalEnabled();

    void fatal(Object message);

    void fatal(Object message, Throwable t);

    boolean isErrorEnabled();

    void error(Object message);

    void error(Object message, Throwable t);

    boolean isWarnEnabled();

    void warn(Object message);

    void warn(Object message, Throwable t);

    boolean isInfoEnabled();

    void info(Object message);

    void info(Object message, Throwable t);

    boolean isDebugEnabled();

    void debug(Object message);

    void debug(Object message, Throwable t);

    void assertTrue(boolean assertion);

    void assertTrue(boolean assertion, String msg);

    void assertNotNull(Object object);

    void assertNotNull(Object object, String msg);

    void assertEqual(Object obj1, Object obj2);

    void logEntry(String className, String methodName, Object[] parameters);

    Object logReturn(String className, String methodName, Object returnValue);

    void logReturn(String className, String methodName);
}
