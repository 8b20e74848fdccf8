/*
 * Wraps a log4j logger, supplied by the subclass through createLogger, behind the ILogger
 * interface, and localizes messages for one publication. The constructor works in a fixed order:
 * it takes the locale from the session's user info, falls back to the JVM default, loads the
 * message bundle for that locale, and only then asks the subclass for the logger. Each log call
 * joins prepend and localize, so a LogContext message gets a localized publication-ID prefix and
 * its text is looked up by code, while any other object is written with an unlocalized marker.
 * After cleanup the logger is null, so no method may be called afterwards.
 */
package com.torvevia.publisher.logging;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class PublicationLoggerBase implements ILogger
{	
	/* Logger used internally during construction and message lookup */
	private static ILogger LOG = LoggerManager.getLogger( PublicationLoggerBase.class );
	
	/* Base name of the resource bundle holding the localized log messages. */
	private static String LOGGING_RESOURCE_PATH = "com/torvevia/publisher/logging/resource/PublicationLoggerResources";

    /**
     * Assigned once, as the constructor's last step; every level check and log call dereferences
     * it.
     */
    private Logger m_logger = null;
	private int m_publicationID;
	/**
	 * Remains null when the bundle cannot be loaded, and getMessage then falls back to plain
	 * code-and-parameter text.
	 */
	private ResourceBundle m_bundle = null;
	/**
	 * Never null after construction, because the default locale fills in for a missing one.
	 */
	private Locale m_locale = null;
	
    public PublicationLoggerBase( int publicationID, ISecuritySession session )
    {
        m_publicationID = publicationID;
		try
		{
			m_locale = session.getUserInfo().getLocale();
		}
		catch ( SDKException sdke )
		{
			m_locale = null;
		}
		
		// Covers both cases: the lookup threw, or the session returned no locale.
		if ( m_locale == null )
			m_locale = Locale.getDefault();
		try
		{
			m_bundle = ResourceBundle.getBundle( LOGGING_RESOURCE_PATH, m_locale );
		}
		catch ( MissingResourceException mre )
		{
			LOG.error( "Unable to retrieve resource bundle '" + LOGGING_RESOURCE_PATH + "' for locale: " + m_locale.toString() + ".  Only error codes will be logged!", mre );
		}
		
	    // Runs last so an override can already use getLocale and getPublicationID; subclass fields
	    // initialized in their declarations are not yet set while it runs.
	    m_logger = createLogger( );
    }
    
    /**
     * Must return a non-null logger, since every logging and assertion method dereferences it.
     */
    protected abstract Logger createLogger( );
    
    protected void cleanup( )
    {
        // log4j keeps loggers by name in its repository, so without this the appenders would stay
        // attached after the reference is dropped.
        m_logger.removeAllAppenders( );
        m_logger = null;
    }
    
    protected int getPublicationID( )
    {
        return m_publicationID;
    }
    
    protected Logger getLogger( )
    {
        return m_logger;
    }
    
	protected Locale getLocale( )
	{
		return m_locale;
	}
	
    //FATAL
    public boolean isFatalEnabled( )
    {
        return m_logger.isEnabledFor( Level.FATAL );
    }
    
    public void fatal( Object fatal )
    {
        // Fatal, error and warn use localize with the code appended, for example the prefix, the
        // message text, then " (CODE)".
        m_logger.fatal( prepend( fatal ) + localize( fatal ) );
    }
    
    public void fatal( Object fatal, Throwable t )
    {
        m_logger.fatal( prepend( fatal ) + localize( fatal ), t );
    }
    
    //ERROR
    public boolean isErrorEnabled( )
    {
        return m_logger.isEnabledFor( Level.ERROR );
    }
    
    /**
     * Logs an error message.
     */
    public void error( Object error )
    {
        m_logger.error( prepend( error ) + localize( error ) );
    }
    
    public void error( Object error, Throwable t )
    {
        m_logger.error( prepend( error ) + localize( error ), t );
    }
    
    //WARN
    public boolean isWarnEnabled( )
    {
        return m_logger.isEnabledFor( Level.WARN );
    }
    
    public void warn( Object warn )
    {
        m_logger.warn( prepend( warn ) + localize( warn ) );
    }
    
    public void warn( Object warn, Throwable t )
    {
        m_logger.warn( prepend( warn ) + localize( warn ), t );
    }
    
    //INFO
    public boolean isInfoEnabled( )
    {
        return m_logger.isInfoEnabled( );
    }
    
    /**
     * Logs an informational message.
     */
    public void info( Object info )
    {
        // Info and debug omit the trailing error code.
        m_logger.info( prepend( info ) + localize( info, false ) );
    }
    
    public void info( Object info, Throwable t )
    {
        m_logger.info( prepend( info ) + localize( info, false ), t );
    }
    
    //DEBUG
    public boolean isDebugEnabled( )
    {
        return m_logger.isDebugEnabled( );
    }
    
    public void debug( Object debug )
    {
        m_logger.debug( prepend( debug ) + localize( debug, false ) );
    }
    
    public void debug( Object debug, Throwable t )
    {
        m_logger.debug( prepend( debug ) + localize( debug, false ), t );
    }
    
    public void assertTrue( boolean assertion )
    {
        // The level check comes first, so a passing assertion or disabled ERROR level builds no
        // message.
        if ( !assertion && m_logger.isEnabledFor( Level.ERROR ) )
            error( "Assertion failed." );
    }
    
    public void assertTrue( boolean assertion, String msg )
    {
        if ( !assertion && m_logger.isEnabledFor( Level.ERROR ) )
            error( "Assertion failed: " + msg );
    }
    
    public void assertNotNull( Object object )
    {
        if ( object == null && m_logger.isEnabledFor( Level.ERROR ) )
            error( "Assertion failed: reference is null." );
    }
    
    public void assertNotNull( Object object, String msg )
    {
        if ( object == null && m_logger.isEnabledFor( Level.ERROR ) )
            error( "Assertion failed: " + msg );
    }
    
    public void assertEqual( Object obj1, Object obj2 )
    {
        // The identity test also covers two nulls; a null obj1 with a non-null obj2 fails without
        // calling equals. For example, ("a", null) logs "Assertion failed: a is not equal to
        // null."
        if ( m_logger.isEnabledFor( Level.ERROR ) && obj1 != obj2 && ( obj1 == null || !obj1.equals( obj2 ) ) )
            error( "Assertion failed: " + obj1 + " is not equal to " + obj2 + "." );
    }
    
    public void logEntry( String className, String methodName, Object[] parameters )
    {
        if ( m_logger.isEnabledFor( Level.DEBUG ) )
        {
            StringBuffer msgBuffer = new StringBuffer( "Entering " );
            msgBuffer.append( className ).append( "." ).append( methodName );
            
            // Parameters must be non-null; an empty array prints no parentheses, and {1, "x"}
            // gives "Entering Foo.bar (1, x)". The StringBuffer is not a LogContext, so no prefix
            // is added and the unlocalized marker is appended.
            if ( parameters.length > 0 )
            {
                msgBuffer.append( " (" ).append( parameters[0] );
                for ( int i = 1; i < parameters.length; i++ )
                    msgBuffer.append( ", " ).append( parameters[i] );
                msgBuffer.append( ")" );
            }
            
            debug( msgBuffer );
        }
    }
    
    public Object logReturn( String className, String methodName, Object returnValue )
    {
        if ( m_logger.isEnabledFor( Level.DEBUG ) )
            debug( "Leaving " + className + "." + methodName + " (" + returnValue + ")" );
        // Hands back the value unchanged, so a caller can log and return in one expression.
        return returnValue;
    }
    
    public void logReturn( String className, String methodName )
    {
        if ( m_logger.isEnabledFor( Level.DEBUG ) )
            debug( "Leaving " + className + "." + methodName );
    }
	
	protected String localize( Object object )
	{
		return localize( object, true );
	}
	
	protected String localize( Object object, boolean withErrCode )
	{
		if ( object instanceof LogContext )
		{
			LogContext context = (LogContext)object;
			String msg = getMessage( context.code, context.params );
			if ( withErrCode )
				msg += " (" + context.code + ")";
			return msg;
		}
		if ( object instanceof String )
			return object + "(unlocalized String [" + m_locale.toString( ) + "])";
		return object.toString( ) + "(unlocalized Object [" + m_locale.toString( ) + "])";
	}
	
	/**
	 * Looks the code up in the bundle and formats it with the parameters; a missing bundle or key
	 * leads to the fallback text below.
	 */
	public String getMessage( String code, Object[] params )
	{
		String message = null;

        if ( m_bundle != null )
        {
	        try 
	        {
	            message = m_bundle.getString( code );
	    
	            // With null parameters the bundle text is returned as stored, braces included.
	            if ( params != null )
	            {
	                // Formatting runs only when the text contains the "{0" placeholder ({0} or
	                // {0,number,#}). A message whose placeholders start higher keeps its braces literally.
	                if ( message.indexOf( "{0" ) != -1 )
	                	message = MessageFormat.format( message, params );
	            }
	        }
	        catch ( MissingResourceException e )
	        {
	            LOG.warn( "caught exception while fetching resource: " + code, e );
	        }
        }

		// Fallback text, for example code "E1" with parameters {"a", 5} gives "E1: a,5", and null
		// parameters give "E1: ".
		if ( message == null )
		{
            message = code + ": ";
            if ( params != null )
                for ( int i = 0; i < params.length; i++ )
                {
                    if ( i > 0 )
                        message += ",";
                    message += params[i].toString( );
                }
		}
        
        return message;
	}
    
    protected String prepend( Object object )
    {
        if ( object != null && object instanceof LogContext )
        {
            // The ID is passed as a String so MessageFormat inserts it without locale grouping; as
            // an Integer, 12345 would appear as "12,345". Objects that are not LogContext messages
            // get no prefix.
            return localize( new LogContext( LogResourceCode.CommonCodes.PREFIX_STRING, new Object[] { String.valueOf( m_publicationID ) } ), false );
        }
        return "";
    }
}
