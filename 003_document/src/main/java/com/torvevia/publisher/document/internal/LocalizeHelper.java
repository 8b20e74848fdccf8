/*
 * Turns message codes and their parameters into text for the engine context's locale, falling back
 * to the default locale. If the resource bundle cannot be loaded, or lacks a code, the text
 * becomes the bare code followed by its parameters. localize formats LogContext objects this way
 * and tags plain strings and other objects as unlocalized.
 */
package com.torvevia.publisher.document.internal;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.document.IProcessorEngineContext;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizeHelper
{
  /**
   * Logger for this class.
   */
  private final static ILogger LOG = LoggerManager.getLogger(LocalizeHelper.class);

  private Locale m_locale = null;
  private ResourceBundle m_bundle = null;

  /**
   * Base name of the resource bundle from which localized strings are loaded
   * for the locale being used.
   */
  private static String LOGGING_RESOURCE_PATH =
    "com/torvevia/publisher/document/resource/PublicationDocumentProcessingResources";

  /**
   * Message codes used as keys into the resource bundle and appended in parentheses by localize.
   */
  public static class DocumentProcessingCodes
  {
    public static final String INVALID_PARAM_TO_PDP_ENGINE = "FBE60600";
    public static final String NOT_IPUBLICATIONINFO        = "FBE60601";
    public static final String EXCEPTION                   = "FBE60602";
  }

  public LocalizeHelper(IProcessorEngineContext context)
  {
    if (context != null) m_locale = context.getLocale();
     
    // Covers both a null context and a context that reports no locale.
    if (m_locale == null) m_locale = Locale.getDefault();
    try
    {
      m_bundle = ResourceBundle.getBundle(LOGGING_RESOURCE_PATH, m_locale);
    }
    catch (MissingResourceException mre)
    {
      // A missing bundle leaves m_bundle null, so every later message falls back to its code and
      // parameters instead of failing.
      LOG.error("Unable to retrieve resource bundle '" + LOGGING_RESOURCE_PATH 
          + "' for locale: " + m_locale.toString() + ".  Only error codes will be logged!", mre);
    }
  }

  public Locale getLocale()
  {
    return m_locale;
  }
  
  public String localize(Object object, boolean withErrCode)
  {
    if (object instanceof LogContext)
    {
      LogContext context = (LogContext) object;
      String message = getMessage(context.code, context.params);

      // For example, a LogContext with code EXCEPTION gets " (FBE60602)" appended after its text.
      if (withErrCode) 
        message += " (" + context.code + ")";
      
      return message;
    }
    else if (object instanceof String)
    {
      return (String) object + "(unlocalized String [" + m_locale.toString() + "])";
    }
    else
    {
      return object.toString() + "(unlocalized Object [" + m_locale.toString() + "])";
    }
  }

  private String getMessage(String code, Object[] params)
  {
    String message = null;
    
    if (m_bundle != null)
    {
      try
      {
        message = m_bundle.getString(code);
    
        // MessageFormat runs only when parameters exist and the text contains {0}; otherwise the
        // bundle text is returned as it is, placeholders included.
        if (params != null && message.indexOf("{0}") != -1)
          message = MessageFormat.format(message, params);
      }
      catch (MissingResourceException e)
      {
        // A code missing from the bundle leaves message null, so the fallback below builds the
        // text.
        LOG.warn("caught exception while fetching resource: " + code, e);
      }
    }
    
    if (message == null) 
    {
      // Fallback text: code EXCEPTION with params {"a", 5} yields "FBE60602: a,5", and with null
      // params just "FBE60602: ".
      message = code + ": ";
      if (params != null)
      {
        for (int i = 0; i < params.length; i++)
        {
          if (i > 0)
            message += "," ;
          
          message += params[i].toString();
        }
      }
    }
    
    return message;
  }
}
