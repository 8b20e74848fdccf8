/*
 * Checks that the message keys used by PublishingException and the admin log resolve to texts in
 * their resource bundles and are formatted with the arguments passed. The exception test builds
 * one instance of each nested exception class reflectively. The log test points a
 * PublicationLoggerBase at a log4j appender that collects rendered lines in s_lines. The bundle
 * test walks every constant of LogResourceCode's nested classes.
 */
package com.torvevia.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.logging.PublicationLoggerBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import standin.Platform;

/**
 * Messages of PublishingException and of the admin log come from resource bundles and are
 * formatted with the arguments the code passes.
 */
public class MessageFormattingTest
{
    /**
     * Static so the anonymous appender can add to it; it outlives test instances, so it is cleared
     * before use.
     */
    private static final List<String> s_lines = new ArrayList<String>();

    @Test
    public void everyPublishingExceptionHasItsText() throws Exception
    {
        for (Class<?> c : PublishingException.class.getDeclaredClasses())
        {
            // Only the first public constructor is used; int parameters get 0 and every other
            // parameter gets null.
            Constructor<?> constructor = c.getConstructors()[0];
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                args[i] = types[i] == int.class ? Integer.valueOf(0) : null;
            // Every nested class must be an Exception with a public constructor, or this loop
            // fails.
            String message = ((Exception) constructor.newInstance(args)).getMessage();
            // Without its text the message is only the key, perhaps followed by the arguments.
            assertFalse(c.getName() + ": " + message, message.matches("\\w+( \\[.*\\])?") || message.contains("{"));
        }
    }

    @Test
    public void adminLogLinesCarryPrefixArgumentsAndCode()
    {
        // 42 is the publication instance that each logged line is expected to start with.
        PublicationLoggerBase log = new PublicationLoggerBase(42, session())
        {
            // Overridden so that lines reach s_lines rather than the logger the base class would
            // build.
            protected Logger createLogger()
            {
                Logger logger = Logger.getLogger("MessageFormattingTest");
                // No other appenders and no additivity keep these lines out of parent loggers, and
                // level INFO lets info, warn and error through.
                logger.removeAllAppenders();
                logger.setAdditivity(false);
                logger.setLevel(Level.INFO);
                logger.addAppender(new AppenderSkeleton()
                {
                    protected void append(LoggingEvent event)
                    {
                        s_lines.add(event.getRenderedMessage());
                    }

                    public void close()
                    {
                    }

                    public boolean requiresLayout()
                    {
                        return false;
                    }
                });
                return logger;
            }
        };
        // Cleared here because the list is static and shared across runs.
        s_lines.clear();
        log.error(new LogContext("FBE60016", new Object[] { Integer.valueOf(1019) }));
        log.info(new LogContext("FBE60042", new Object[] { Integer.valueOf(1019), "Ann", "Bob" }));
        log.warn(new LogContext("FBE60503"));
        // The error line ends with its code in parentheses, the info line below carries none, and
        // the warn line carries it even without arguments.
        assertEquals("Publication instance 42: No documents to distribute were found for scope batch 1019. (FBE60016)", s_lines.get(0));
        assertEquals("Publication instance 42: Distribution jobs started for scope batch 1019 (recipients Ann to Bob).", s_lines.get(1));
        assertEquals("Publication instance 42: There are no documents to schedule in the publication. (FBE60503)", s_lines.get(2));
    }

    @Test
    public void everyLogResourceCodeHasItsText() throws Exception
    {
        ResourceBundle bundle = ResourceBundle.getBundle("com/torvevia/publisher/logging/resource/PublicationLoggerResources");
        for (Class<?> c : LogResourceCode.class.getDeclaredClasses())
            for (Field f : c.getFields())
            {
                // Each public field is read as a static String code.
                String code = (String) f.get(null);
                // Every code constant must have a text in the bundle.
                assertTrue(code, bundle.containsKey(code));
                String text = bundle.getString(code);
                // Texts are formatted only when they hold {0} (or {0,number,#}).
                assertTrue(code, !text.contains("{") || text.contains("{0"));
            }
    }

    /** A session of the stand-in platform, of its Administrator. */
    private static ISecuritySession session()
    {
        // Resets the repository and adds a user named Administrator so that Platform.logon has
        // someone to log on.
        Platform.reset();
        PropertyBag user = Platform.repository().add("User");
        user.setProperty(PropertyIDs.SI_NAME, "Administrator");
        Platform.repository().commit(user);
        return Platform.logon("Administrator");
    }
}
