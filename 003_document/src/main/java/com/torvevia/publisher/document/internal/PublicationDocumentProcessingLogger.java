package com.torvevia.publisher.document.internal;

import com.torvevia.publisher.document.IPublicationDocumentProcessingLogger;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * Writes messages into the plugin's processing log property bag, one entry per message.
 */
public class PublicationDocumentProcessingLogger implements
                                                 IPublicationDocumentProcessingLogger
{
  public static final int ERROR = 1;
  public static final int WARN = 2;
  public static final int INFO = 3;

  private PropertyArrayHelper m_messageArray = null;

  boolean used = false;
  
  /**
   * Creates a logger that records messages in the plugin's processing log property bag.
   */
  public PublicationDocumentProcessingLogger(IInfoObject plugin)
  {
    // Replace any existing log property bag with a new, empty one.
    plugin.properties().remove(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOGS);
    // Removing first means each new logger starts with an empty log for this plugin.
    PropertyBag bag = (PropertyBag)plugin.properties().addProperties(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOGS);
    // SI_TOTAL is the count property of the array helper that holds the entries.
    m_messageArray = new PropertyArrayHelper(bag, PropertyIDs.SI_TOTAL);
  }

  /**
   * Used to store a new error message in the error log.
   * 
   * @param localizedMessage
   *          a localized error message.
   */
  public void error(String localizedMessage)
  {
    record(localizedMessage, ERROR);
  }

  /**
   * Used to store a new warning message in the error log.
   * 
   * @param localizedMessage
   *          a localized warning message.
   */
  public void warn(String localizedMessage)
  {
    record(localizedMessage, WARN);
  }

  /**
   * Used to store a new info message in the error log.
   * 
   * @param localizedMessage
   *          a localized info message.
   */
  public void info(String localizedMessage)
  {
    record(localizedMessage, INFO);
  }
  
  public void record(String localizedMessage, int type)
  {
    // Null or empty messages are skipped and do not set used.
    if (localizedMessage == null || localizedMessage.equals(""))
      return;
    
    // Marks that at least one entry was written.
    used = true;
    
    // Each message gets a new bag entry holding its type and text.
    PropertyBag entry = m_messageArray.add(null, Property.BAG).getPropertyBag();
    
    entry.addItem(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOG_TYPE, 
                  new Integer(type), 0);
    entry.addItem(PropertyIDs.SI_PUBLICATION_DOCUMENT_PROCESSING_LOG_MESSASGE, 
                  localizedMessage, 0);
  }
}
