package com.torvevia.publisher.distribution;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.ScopeBatchDocuments;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.mhtml.MHTMLUtility;
import com.torvevia.publisher.document.DistributionUserInfo;
import com.torvevia.publisher.resource.ResourceManager;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for dynamic string expansion using a set of predefined placeholders.
 * A placeholder is defined by a string within the '%' character, eg. %SI_ID%, %SI_EMAIL_ADDRESS%
 */
public class PlaceholderHelper
{
   /**
    * Class for constants used for Placeholder handling.
    */
   static public class PlaceholderConstants
   {
      // Constants for location where placeholders can be used (encoded as bit flag to allow OR-ing of values)
      static public int FLAG_EMAIL_FROM_FIELD = 0x01;
      /**
       * Locations are distinct bits so a placeholder's allowed set can be OR-ed together, and a
       * location is tested with "flags & location > 0".
       */
      static public int FLAG_EMAIL_TO_FIELD = 0x04;
      static public int FLAG_EMAIL_CC_FIELD = 0x08;
      static public int FLAG_EMAIL_BCC_FIELD = 0x10;
      static public int FLAG_EMAIL_SUBJECT = 0x20;
      static public int FLAG_EMAIL_BODY = 0x40;
      static public int FLAG_FILE_NAME = 0x80;
      
      // Placeholder list
      static public String SI_USERFULLNAME = "SI_USERFULLNAME";
      /**
       * Allowed in subject, body and file name (0x20 | 0x40 | 0x80 = 0xE0), but not in sender or
       * recipient fields.
       */
      static public int SI_USERFULLNAME_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
      
      static public String SI_EMAIL_ADDRESS = "SI_EMAIL_ADDRESS";
      static public int SI_EMAIL_ADDRESS_FLAGS = FLAG_EMAIL_TO_FIELD | FLAG_EMAIL_CC_FIELD | FLAG_EMAIL_BCC_FIELD | FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
      
      static public String SI_USER_ID = "SI_USER_ID";
      
      static public String SI_NAME = "SI_NAME";
      static public int SI_NAME_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
      
      static public String SI_ID = "SI_ID";
      static public int SI_ID_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
      
      static public String SI_STARTTIME = "SI_STARTTIME";
      static public int SI_STARTTIME_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;

      static public String SI_STARTDATE = "SI_STARTDATE";
      static public int SI_STARTDATE_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;

      static public String SI_OWNER = "SI_OWNER";
      static public int SI_OWNER_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
      
      static public String EXT = "EXT";
      static public int EXT_FLAGS = FLAG_FILE_NAME;
      
      static public String SI_VIEWER_URL = "SI_VIEWER_URL";
      static public int SI_VIEWER_URL_FLAGS = FLAG_EMAIL_BODY;
      
      static public String SI_DOCUMENT_NAME = "SI_DOCUMENT_NAME";
      static public int SI_DOCUMENT_NAME_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
      
      static public String SI_DOCUMENT_HTML_CONTENT = "SI_DOCUMENT_HTML_CONTENT";
      static public int SI_DOCUMENT_HTML_CONTENT_FLAGS = FLAG_EMAIL_BODY;

      // Personalization placeholders are flattened: global-level, scope-level and destination-level
      // personalization placeholders are not distinguished
      static public int PERSONALIZATION_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
      
      //String suffix used to indicate a personalization name
      static public String PERSONALIZATION_NAME_PLACEHOLDER_SUFFIX 
                                             = "-NAME";
      //String suffix used to indicate a personalization value 
      static public String PERSONALIZATION_VALUE_PLACEHOLDER_SUFFIX 
                                            = "-VALUE"; 
      static public String THEPROFILENAME = "THEPROFILENAME";
      static public int THEPROFILENAME_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;

      static public String SI_ARTIFACT_ID = "SI_ARTIFACT_ID";
      static public int SI_ARTIFACT_ID_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;

      static public String SI_PUBLISHER_SHORTNAME = "SI_PUBLISHER_SHORTNAME";
      static public int SI_PUBLISHER_SHORTNAME_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
 
      static public String SI_PUBLISHER_FULLNAME = "SI_PUBLISHER_FULLNAME";
      static public int SI_PUBLISHER_FULLNAME_FLAGS = FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
      
      static public String SI_PUBLISHER_EMAIL_ADDRESS = "SI_PUBLISHER_EMAIL_ADDRESS";
      /**
       * This is the only placeholder permitted in the From field.
       */
      static public int SI_PUBLISHER_EMAIL_ADDRESS_FLAGS = FLAG_EMAIL_FROM_FIELD | FLAG_EMAIL_TO_FIELD | FLAG_EMAIL_CC_FIELD | FLAG_EMAIL_BCC_FIELD | FLAG_EMAIL_SUBJECT | FLAG_EMAIL_BODY | FLAG_FILE_NAME;
 
      static public String SI_PUBLISHER_USER_ID = "SI_PUBLISHER_USER_ID";
   }

   // Publish logger
   private static ILogger LOG = LoggerManager.getLogger( DistributionHelper.class);

   // Separator used for multi-value placeholders
   private static final String SEPARATOR = ",";

   // Session/infostore used for enterprise look-up
   private ISecuritySession m_session = null;
   private IInfoStore m_infoStore = null;
   
   // Logger for admin used for tracking issues encountered during distribution
   private final ILogger m_adminLog;
   
   // Map used for single value placeholders
   private HashMap<String, String> m_valueMap = null;
   
   // Map used for multi-value placeholders
   private HashMap<String, String> m_listValueMap = null;
   
   // Map containing row-personalization value (in the original case)
   private Map<String, String>  m_perdocPersonalizationValueMap = null;
   
   // Map containing global-level personalization value (in the original case)
   private Map<String, String> m_commonPersonalizationValueMap = null;

   // Map used for placeholder metadata
   private static HashMap<String, Integer> m_flagMap = null;
   
   // Byte buffer containing MHTML document of content to embed in distribution
   private byte[] m_mhtmlDocument = null;
   
   // Locale to put in resource messages
   private Locale   m_locale = null;
   
   /**
    * Constructor for PlaceholderHelper. 
    * @param session               Current Session.
    * @param infoStore             Current infostore associated with session.
    * @param adminLog              Admin logger (to report placeholder replacement errors)
    */
   public PlaceholderHelper(ISecuritySession session, IInfoStore infoStore, ILogger adminLog)
   {
      // Store references
      m_session = session;
      // The locale is used only for the fallback resource message. A null locale is kept when the
      // session is absent or the lookup fails.
      try {
         if (session != null) {
            m_locale = session.getLocale();
         }
      }
      catch (SDKException sde) {
         // if for some reason locale cannot be retrieved, just set to null
         m_locale = null;
      }
      
      m_infoStore = infoStore;
      m_adminLog = adminLog;

      // Initialize maps
      m_valueMap = new HashMap<String, String>();
      m_listValueMap = new HashMap<String, String>();
   }

  /**
   * Populate a static hash map for placeholder flags - only needs to be done once.
   * This map is used to enforce where each placeholder can be used (eg. %SI_ID% will only
   * be resolved if it is in the subject line or body but not file name or email recipients)
    * @see PlaceholderConstants
   */
  static
  {
     // Placeholders missing from this map, such as SI_USER_ID and SI_PUBLISHER_USER_ID, are never
     // substituted by replaceValues unless their name ends in a personalization suffix.
     m_flagMap = new HashMap<String, Integer>();
     m_flagMap.put(PlaceholderConstants.SI_USERFULLNAME, PlaceholderConstants.SI_USERFULLNAME_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_EMAIL_ADDRESS, PlaceholderConstants.SI_EMAIL_ADDRESS_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_NAME, PlaceholderConstants.SI_NAME_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_ID, PlaceholderConstants.SI_ID_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_STARTTIME, PlaceholderConstants.SI_STARTTIME_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_STARTDATE, PlaceholderConstants.SI_STARTDATE_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_OWNER, PlaceholderConstants.SI_OWNER_FLAGS);
     m_flagMap.put(PlaceholderConstants.EXT, PlaceholderConstants.EXT_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_VIEWER_URL, PlaceholderConstants.SI_VIEWER_URL_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_DOCUMENT_NAME, PlaceholderConstants.SI_DOCUMENT_NAME_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_DOCUMENT_HTML_CONTENT, PlaceholderConstants.SI_DOCUMENT_HTML_CONTENT_FLAGS);
     m_flagMap.put(PlaceholderConstants.THEPROFILENAME, PlaceholderConstants.THEPROFILENAME_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_ARTIFACT_ID, PlaceholderConstants.SI_ARTIFACT_ID_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_PUBLISHER_SHORTNAME, PlaceholderConstants.SI_PUBLISHER_SHORTNAME_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_PUBLISHER_FULLNAME, PlaceholderConstants.SI_PUBLISHER_FULLNAME_FLAGS);
     m_flagMap.put(PlaceholderConstants.SI_PUBLISHER_EMAIL_ADDRESS, PlaceholderConstants.SI_PUBLISHER_EMAIL_ADDRESS_FLAGS);
  }
  
  /**
   * Fetches value for a specified placeholder. Intended for internal usage only.
   * @param key  Name of placeholder.
   * @return     Value of placeholder or null if no such placeholder exists.
   */
  public String getValue(String key)
  {
     return m_valueMap.get(key);
  }
  
  /**
   * Adds a key-value pair to the placeholder values. Intended for internal testing only.
   * @param key  Placeholder key.
   * @param value  Placeholder value.
   */
  public void addValue(String key, String value)
  {
     m_valueMap.put(key, value);
  }

   /**
    * Updates the placeholders in the internal value map using the specified publication.
    * @param publication         Current publication.
    * @throws SDKException       If problems occur accessing placeholder info.
    */
   public void updatePublicationPlaceholders(IPublication publication) throws SDKException
   {
      // Add publication info placeholders.
      m_valueMap.put(PlaceholderConstants.SI_ID, String.valueOf(publication.getID()));
      m_valueMap.put(PlaceholderConstants.SI_NAME, publication.getTitle());
      
      // Add publication start date/time in a user-friendly format for display/file path use
      Date beginDate = publication.properties().getDate(CePropertyID.SI_STARTTIME);
      // This pattern has no ':' or spaces, so the value can be used inside file names.
      DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
      m_valueMap.put(PlaceholderConstants.SI_STARTTIME, dateTimeFormat.format(beginDate));
      
      // Add publication start date in a user-friendly form
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      m_valueMap.put(PlaceholderConstants.SI_STARTDATE, dateFormat.format(beginDate));
      
      // Add viewer URL as a placeholder
      String viewerURL = OpenDocHelper.buildURL(m_session, publication);
      m_valueMap.put(PlaceholderConstants.SI_VIEWER_URL, viewerURL);

      // Now need to lookup submitter for this publication
      int submitterID = publication.getSchedulingInfo().properties().getInt(CePropertyID.SI_SUBMITTERID);
      // At most one object is expected, since the query filters on a single SI_ID.
      IInfoObjects objs = m_infoStore.query("SELECT SI_ID, SI_NAME, SI_EMAIL_ADDRESS, SI_USERFULLNAME FROM CI_SYSTEMOBJECTS WHERE SI_ID=" + submitterID);
      // If the submitter is not found, the publisher placeholders keep whatever values they
      // already held, because the map is not cleared here.
      if (objs.size() > 0)
      {
         // Add submitter info as placeholder. Full name and email address are skipped if not available.
         IUser user = (IUser) objs.get(0);
         m_valueMap.put(PlaceholderConstants.SI_PUBLISHER_SHORTNAME, user.getTitle());
         m_valueMap.put(PlaceholderConstants.SI_PUBLISHER_USER_ID, String.valueOf(user.getID()));
         try
         {
            m_valueMap.put(PlaceholderConstants.SI_PUBLISHER_FULLNAME, user.getFullName());
         }
         catch (SDKException.PropertyNotFound e) {}
         try
         {
            m_valueMap.put(PlaceholderConstants.SI_PUBLISHER_EMAIL_ADDRESS, user.getEmailAddress());
         }
         catch (SDKException.PropertyNotFound e) {}
      }
   }

   /**
    * Updates the document placeholders in the internal value map using the specified document.
    * Cumulative document placeholders of the document name and artifact ID are created and added as a multi-valued placeholder.
    * List-typed document placeholders are used as comma delimited list of document names and artifact IDs.
    * @param document           Exporter result object.
    * @throws SDKException      If problems occur accessing placeholder info.
    */
   public void updateDocumentPlaceholders(ScopeBatchDocuments.ScopeBatchDocumentInfo document) throws SDKException
   {
      // Append current document name to SI_DOCUMENT_NAME placeholder list
      String listDocuments = m_listValueMap.get(PlaceholderConstants.SI_DOCUMENT_NAME);
      // Values accumulate across calls until cleared. For documents "A" then "B", the list becomes
      // "A,B" while the single value becomes "B".
      if (listDocuments != null && listDocuments.length() > 0)
      {
         listDocuments += SEPARATOR + document.documentName;
      }
      else
      {
         listDocuments = document.documentName;
      }
      // Store list
      m_valueMap.put(PlaceholderConstants.SI_DOCUMENT_NAME, document.documentName);
      m_listValueMap.put(PlaceholderConstants.SI_DOCUMENT_NAME, listDocuments);
      
      // Append the current artifact ID to the placeholder list
      String listArtifacts = m_listValueMap.get(PlaceholderConstants.SI_ARTIFACT_ID);
      if (listArtifacts != null && listArtifacts.length() > 0)
      {
         listArtifacts += SEPARATOR + String.valueOf(document.documentID);
      }
      else
      {
         listArtifacts = String.valueOf(document.documentID);
      }
      // Store list
      m_valueMap.put(PlaceholderConstants.SI_ARTIFACT_ID, String.valueOf(document.documentID));
      m_listValueMap.put(PlaceholderConstants.SI_ARTIFACT_ID, listArtifacts);

      // Append the file extension to the placeholder list (if there is indeed an extension)
      final int finalIndex = document.frsPath.lastIndexOf(".");
      // only used get extension portion of filename if we found a '.'
      if (finalIndex >= 0)
      {
         // Extract file extension. Needs to be done here so correct labeling of file
         // is done even if attachment file does not get created.
         String ext = "";
         // Need to check if file name did not end with a '.'
         if (finalIndex + 1 < document.frsPath.length())
         {
            // File extension is the text after the final '.'
            ext = document.frsPath.substring(finalIndex + 1);
         }
         else
         {
            // no extension, just a '.' at the end of file name
            ext = "";
         }
         
         String listExts = m_listValueMap.get(PlaceholderConstants.EXT);
         if (listExts != null && listExts.length() > 0)
         {
            // An empty extension still adds a separator. For "pdf" followed by "", the list
            // becomes "pdf,".
            listExts += SEPARATOR + ext;
         }
         else
         {
            listExts = ext;
         }
         
         // Store list
         m_valueMap.put(PlaceholderConstants.EXT, ext);
         m_listValueMap.put(PlaceholderConstants.EXT, listExts);
      }

      // Store personalization name/value pairs for per-document level scope.
      m_perdocPersonalizationValueMap = document.personalizationPlaceholderMap;
   }
   
   /**
    * Updates the global-level personalization placeholder values for documents in the current batch.
    * @param documents List of all documents in the current batch. These may not be exported yet.
    */
   public void setCommonPersonalizationValueMap(
         List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents)
   {
      // The map is reset first so that a batch with no personalized document, or an empty list,
      // leaves no stale global values.
      m_commonPersonalizationValueMap = null;
      
      // Get the first entry in the batch which has personalization values
      for (ScopeBatchDocuments.ScopeBatchDocumentInfo document : documents)
      {
         if (document.personalizationPlaceholderMap!=null)
         {
            // @NOTE Assumes that the collection of name/value pairs
            // for all personalization DPs in a scope are the same
            // within a batch. Only the value pairs may be different
            m_commonPersonalizationValueMap = document.personalizationPlaceholderMap;
            break;
         }
      }
   }

   /**
    * Updates the placeholders in the internal value map using the specified user info.
    * @param userInfo            User information of the current recipient.
    */
   public void updateUserPlaceholders(DistributionUserInfo userInfo)
   {
      // Add recipient info as placeholder.
      m_valueMap.put(PlaceholderConstants.SI_EMAIL_ADDRESS, userInfo.getUserEmailAddress());
      m_valueMap.put(PlaceholderConstants.SI_USERFULLNAME, userInfo.getUserFullName());
      m_valueMap.put(PlaceholderConstants.SI_OWNER, userInfo.getUserName());
      int userID = userInfo.getEnterpriseUserID();
      // A non-positive enterprise ID is stored as null, so %SI_USER_ID% stays unresolved for
      // non-enterprise recipients.
      m_valueMap.put(PlaceholderConstants.SI_USER_ID, (userID > 0) ? String.valueOf(userID) : null);
   }
   
   /**
    * Updates the user placeholders with the publisher for external recipients.
    * This sets the userFullName/emailAddress/owner based on the publisher's. The user ID is set to the publisher ID.
    */
   public void updateUserPlaceholdersWithOwner()
   {
      // Use publisher info as placeholder.
      m_valueMap.put(PlaceholderConstants.SI_EMAIL_ADDRESS, m_valueMap.get(PlaceholderConstants.SI_PUBLISHER_EMAIL_ADDRESS));
      m_valueMap.put(PlaceholderConstants.SI_USERFULLNAME, m_valueMap.get(PlaceholderConstants.SI_PUBLISHER_FULLNAME));
      m_valueMap.put(PlaceholderConstants.SI_OWNER, m_valueMap.get(PlaceholderConstants.SI_PUBLISHER_SHORTNAME));
      m_valueMap.put(PlaceholderConstants.SI_USER_ID, m_valueMap.get(PlaceholderConstants.SI_PUBLISHER_USER_ID));
   }
   
   /**
    * Updated the MHTML placeholder that contains the content rendering of a destination's document. The document should
    * be provided as an MHTML byte buffer.
    * @param mhtmlDocument MHTML document in byte buffer format. May be null indicating no MHTML buffer for embedding.
    */
   public void updateMHTMLPlaceholder(byte[] mhtmlDocument)
   {
      // Store reference to byte buffer
      m_mhtmlDocument = mhtmlDocument;
   }

   /**
    * Clears all placeholder values.
    */
   public void clearPlaceholders()
   {
      // Clear all maps
      m_valueMap.clear();
      // Per-document and global personalization maps are not reset here. Only
      // clearDocumentPlaceHolders and setCommonPersonalizationValueMap change them.
      m_listValueMap.clear();
      
      // Reset MHTML document byte buffer reference
      m_mhtmlDocument = null;
   }
   
   /**
    * Clears all placeholder values for documents.
    */
   public void clearDocumentPlaceHolders()
   {
      // Clear document placeholders
      if (m_valueMap.get(PlaceholderConstants.SI_DOCUMENT_NAME)!=null)
         m_valueMap.put(PlaceholderConstants.SI_DOCUMENT_NAME, null);
      // Keys are set to null rather than removed, so the list values above restart from empty
      // while containsKey stays true.
      if (m_listValueMap.get(PlaceholderConstants.SI_DOCUMENT_NAME)!=null)
         m_listValueMap.put(PlaceholderConstants.SI_DOCUMENT_NAME, null);
      if (m_valueMap.get(PlaceholderConstants.SI_ARTIFACT_ID)!=null)
         m_valueMap.put(PlaceholderConstants.SI_ARTIFACT_ID, null);
      if (m_listValueMap.get(PlaceholderConstants.SI_ARTIFACT_ID)!=null)
         m_listValueMap.put(PlaceholderConstants.SI_ARTIFACT_ID, null);
      if (m_valueMap.get(PlaceholderConstants.EXT)!=null)
         m_valueMap.put(PlaceholderConstants.EXT, null);
      if (m_listValueMap.get(PlaceholderConstants.EXT)!=null)
         m_listValueMap.put(PlaceholderConstants.EXT, null);
      
      // Reset personalization placeholder list
      m_perdocPersonalizationValueMap = null;
   }

   /**
    * Resolves all fields with valid placeholders in the specified expression.
    *
    * @param expression                     Expression to expand.
    * @param location                       Location where the expression is used (body, file name)
    * @return                               The expanded expression with all fields/placeholders replaced.
    * @throws PublishingException           If problem with MHTML embedded content occurs
    */
   public String replaceValues(String expression, int location) throws PublishingException
   {
      // Store result in StringBuilder for optimal performance
      StringBuilder expandedExpression = new StringBuilder();
      
      // Build expression from handling each token
      if ((expression != null) && (expression.length() > 0))
      {
         // Split all tokens enclosed in '%'s including empty tokens. This will output everything in even number
         // indices (including 0) as a static component of the expression and everything in odd indices as
         // command components or empty string.
         String[] splits = expression.split("%", -1);
         
         // Add the first split (if there are any indices) immediately as there will always be a static first component
         if (splits.length > 0)
         {
             expandedExpression.append(splits[0]);
         }
             
         // Process all splits, each of which is either a static string or a command (signaled using '%'s)
         int currentSplit;
            // splits[0] and the last split are always static text, so only the inner splits can be
            // placeholder names. For "a%SI_ID%b" the splits are ["a", "SI_ID", "b"] and only index
            // 1 is examined. The counter may be advanced inside the body when a placeholder is
            // resolved.
            for (currentSplit = 1; currentSplit < splits.length - 1; currentSplit++)
            {
               // Get the placeholder name; the case sensitive version is needed for personalization placeholders
               String caseSensitiveKey = splits[currentSplit];
               // Upper-casing with Locale.ENGLISH keeps the match with the constant names stable
               // under locales such as Turkish, where 'i' would otherwise map to a different
               // capital. Personalization lookups still use the original case.
               String key = caseSensitiveKey.toUpperCase(Locale.ENGLISH);
               
               // Look up the locations where this placeholder may be used
               Integer keyFlags = m_flagMap.get(key);
               
               // If placeholder can be used in the specified location
               if ((keyFlags != null && ((keyFlags.intValue() & location) > 0)) 
                     || isPersonalizationPlaceHolder(key))
               {
                  // Replace value in form
                  String value = m_valueMap.get(key);
                  
                  // If personalization placeholder, replace with actual value for the document and/or destination
                  // The document value per document prevails over any other personalization values defined at global-level. 
                  if ((PlaceholderConstants.PERSONALIZATION_FLAGS & location) > 0)
                  {
                     // Note: the placeholders are case sensitive so we should use caseSensitiveKey
                     if (m_perdocPersonalizationValueMap != null)
                     {
                        // Whenever a per-document map is set, the global map is never consulted,
                        // even if the per-document map lacks this key.
                        if (m_perdocPersonalizationValueMap.containsKey(caseSensitiveKey))
                           value = m_perdocPersonalizationValueMap.get(caseSensitiveKey);
                     }
                     else if ((m_commonPersonalizationValueMap != null) 
                              && m_commonPersonalizationValueMap.containsKey(caseSensitiveKey))
                        value = m_commonPersonalizationValueMap.get(caseSensitiveKey);
                     
                     // A personalization placeholder with no value in either map is replaced by a
                     // resource message instead of being left as "%name%". This only happens for
                     // locations in PERSONALIZATION_FLAGS.
                     if (value==null && isPersonalizationPlaceHolder(key))
                     {
                        // if can't be found in perdoc map or global map, just set it to a message indicating
                        // the placeholder can't be used 
                        value = ResourceManager.get("PUBPROCINT001", m_locale);
                     }
                  }
                  
                  // If the placeholder is not for an file name, check if the value is multi-valued and use the list value instead
                  if ((location!=PlaceholderConstants.FLAG_FILE_NAME) && m_listValueMap.containsKey(key))
                  {
                     // Outside file names, the comma-joined list replaces any single or
                     // personalization value chosen above. Because clearDocumentPlaceHolders
                     // stores null rather than removing the key, a cleared list still matches here
                     // and yields null, so the placeholder is left unresolved.
                     value = m_listValueMap.get(key);
                  }
                  
                  // If there is a value, replace placeholder with it, else just output original placeholder
                  if ((value != null) && (value.length() > 0))
                  {
                     // The value is inserted as is, with no escaping. A '%' inside the value is
                     // not scanned again.
                     expandedExpression.append(value);
                     // skip past the closing '%' and take the static token after it
                     currentSplit++;
                     // This consumes the text after the closing '%' together with the placeholder.
                     // For "a%SI_ID%b" with SI_ID=7 the result is "a7b" and the loop ends with the
                     // counter at 3.
                     expandedExpression.append(splits[currentSplit]);
                  }
                  else
                  {
                     if (PlaceholderConstants.SI_EMAIL_ADDRESS.equals(key))
                     {
                        String recipientUserName = m_valueMap.get(PlaceholderConstants.SI_OWNER);
                        if (m_adminLog.isWarnEnabled())
                           m_adminLog.warn(new LogContext(LogResourceCode.DistributionCodes.NO_EMAIL_ADDRESS_FOR_RECIPIENT, new Object[]{recipientUserName}));
                        if (LOG.isWarnEnabled())
                           LOG.warn("Encountered SI_EMAIL_ADDRESS placeholder, but recipient '" + recipientUserName + "' has no email address.");
                     }
                     // leave the placeholder unresolved: output the opening '%' and its name;
                     // next iteration will add the closing '%' with the next token
                     expandedExpression.append("%");
                     // For "a%X%b" with X unresolved, this iteration emits "a%X", and the final
                     // check below adds "%b", which rebuilds "a%X%b".
                     expandedExpression.append(splits[currentSplit]);
                  }
               }
               else
               {
                  // Token starting and ending with '%' is either not a placeholder or a placeholder 
                  // that cannot be used in the current location
                  expandedExpression.append("%");
                  // continue looping, next iteration will add the next token
                  expandedExpression.append(splits[currentSplit]);
               }
            }
            
            // If the last split was not consumed as the text after a resolved placeholder,
            // output it here together with its preceding '%'
            if (currentSplit == (splits.length - 1))
            {
               // The counter equals length-1 only when the last split was not already consumed
               // after a resolved placeholder. For "50%" the splits are ["50", ""], the loop does
               // not run, and "%" is restored here.
               expandedExpression.append("%");
               expandedExpression.append(splits[currentSplit]);
            }
      }
      
      // Check if %SI_DOCUMENT_HTML_CONTENT% is allowed here. If so, merge current MHTML rendering with this expression
      if ((location & PlaceholderConstants.SI_DOCUMENT_HTML_CONTENT_FLAGS) > 0)
      {
         // Extract expression before and after SI_DOCUMENT_HTML_CONTENT placeholder (without placeholder itself)
         String prependString = "";
         String appendString = "";
         String expandedExpressionString = expandedExpression.toString();
         
         // Note: if the placeholder is not found, we insert the MHTML at the end of the text.
         if (expandedExpressionString.indexOf("%" + PlaceholderConstants.SI_DOCUMENT_HTML_CONTENT + "%") >= 0)
         {
            // Extract strings before and after placeholder
            String contentPlaceholder = "%" + PlaceholderConstants.SI_DOCUMENT_HTML_CONTENT + "%";
            int contentIndex = expandedExpressionString.indexOf(contentPlaceholder);
            prependString = expandedExpressionString.substring(0, contentIndex);
            appendString = expandedExpressionString.substring(contentIndex + contentPlaceholder.length());
         }
         else
         {
            // no placeholder, insert all text before MHTML content
            prependString = expandedExpressionString;
         }
         
         try
         {
            if (m_mhtmlDocument != null)
            {
               // Generate for use with MHTMLUtility
               ByteArrayInputStream mhtmlStream = new ByteArrayInputStream(m_mhtmlDocument);
               ByteArrayOutputStream mergedMhtmlStream = new ByteArrayOutputStream();
               MHTMLUtility.wrapMHTMLDocument(mhtmlStream, prependString, appendString, mergedMhtmlStream);
               mhtmlStream.close();
               
               // Update expanded string with this merged content (using exact amount of space for performance)
               expandedExpression = new StringBuilder(mergedMhtmlStream.size());
               // ByteArrayOutputStream.toString() decodes with the platform default charset.
               expandedExpression.append(mergedMhtmlStream.toString());
               mergedMhtmlStream.close();
            }
            else
            {
               // No MHTML content - merged content is just the prepend/append strings combined
               
               expandedExpression = new StringBuilder(prependString.length() + appendString.length());
               // With no MHTML buffer, the placeholder text itself is dropped and the two halves
               // are joined directly.
               expandedExpression.append(prependString);
               expandedExpression.append(appendString);
            }
         }
         catch (PublishingException.MHTMLMergeFailed mmf)
         {
            // Re-throw as is
            throw mmf;
         }
         catch (FileNotFoundException fnfe)
         {
            throw new PublishingException.MHTMLMergeFailed(fnfe);
         }
         catch (IOException ioe)
         {
            throw new PublishingException.MHTMLMergeFailed(ioe);
         }
      }
      
      return expandedExpression.toString();
   }
   
   /**
    * Helper method to determine if given string is a personalization placeholder 
    * @param key       String to check, case expected to be all UPPER-case
    * @return          If string corresponds to a personalization placehoder return true, otherwise false
    */
   private static boolean isPersonalizationPlaceHolder( String key )
   {
      // Matching is by suffix only, so any name ending in "-NAME" or "-VALUE" qualifies in every
      // location, regardless of m_flagMap.
      if ( key.endsWith(PlaceholderConstants.PERSONALIZATION_NAME_PLACEHOLDER_SUFFIX) 
            || key.endsWith(PlaceholderConstants.PERSONALIZATION_VALUE_PLACEHOLDER_SUFFIX))
         return true;
      else
         return false;
   }
   
   /**
    * Scans the specified expression to see if it contains a placeholder.
    * Treats empty strings (%%), text containing a line break or placeholders in placeholdersToIgnore
    * as invalid placeholders.
    *
    * @param expression                     Expression to expand.
    * @param location                       Location where the expression is used (body, file name)
    * @param placeholdersToIgnore           Placeholders to treat as invalid placeholders.
    * @return                               True if the expression contains placeholders, False otherwise.
    */
   public static boolean containsPlaceholders(String expression, int location, List<String> placeholdersToIgnore)
   {
      // Scan expression for placeholders
      if ((expression != null) && (expression.length() > 0))
      {
         // Split all tokens enclosed in '%'s including empty tokens. This will output everything in even number
         // indices (including 0) as a static component of the expression and everything in odd indices as
         // command components or empty string.
         String[] splits = expression.split("%", -1);
         
         // Check all inner splits for candidate placeholders
         for (int i = 1; i < (splits.length - 1); i++)
         {
            // If we encounter any non-empty text between '%'s, then there must be placeholders
            // ignore possible empty placeholders and placeholders to ignore
            if (    splits[i].length() > 0
                 && !placeholdersToIgnore.contains(splits[i])
                 && splits[i].indexOf('\n')<0)
            {
               // The first qualifying inner split is enough. Text before the first '%' or after
               // the last '%' never counts.
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Resolves a destination file name using a combination of text/placeholders specified in the
    * preferred and fallback file names.
    *
    * @param  context                       Current destination context
    * @param  fileName                      Preferred file name to use
    * @param  fallback                      Fallback file name to use if preferred placeholders are empty
    * @return                               The specified preferred file name if not empty after commands specified
    *                                       in it have been expanded. Otherwise the expanded fallback name.
    */
   public static String resolveDestinationFileName(DistributionHelper.DestinationContext context, String fileName, String fallback)
      throws PublishingException
   {
      // First, define default fall name (if all else fails) as basically the original document name plus the extension
      String documentName = context.placeHolders.m_valueMap.get(PlaceholderConstants.SI_DOCUMENT_NAME);
      String ext = context.placeHolders.m_valueMap.get(PlaceholderConstants.EXT);
      String defaultResolvedFileName = (documentName != null ? documentName : "") + (ext != null ? "." + ext : "");

      // Resolve using preferred file name if valid
      if ((fileName != null) && (fileName.length() != 0))
      {
         StringBuilder resolvedName = new StringBuilder(context.placeHolders.replaceValues(fileName, PlaceholderConstants.FLAG_FILE_NAME));
         // A non-empty fileName always expands to a non-empty result, because a resolved value is
         // non-empty and an unresolved one is emitted as-is. So charAt here cannot see an empty
         // builder.
         char        lastChar = resolvedName.charAt(resolvedName.length() - 1);
         // Both separators are checked so that Unix and Windows style directory paths are handled
         // alike.
         if ((lastChar == '/') || (lastChar == '\\'))
         {
            // If the user specified a path as the file name and the resolved file name ends with a separator (e.g. /myFiles/),
            // then append the fall back file name or if that fails, the default resolved file name.
            if ((fallback != null) && (fallback.length() != 0))
            {
               StringBuilder resolvedFallback = new StringBuilder(context.placeHolders.replaceValues(fallback, PlaceholderConstants.FLAG_FILE_NAME));
               char        lastCharInFallback = resolvedFallback.charAt(resolvedFallback.length() - 1);
               if ((lastCharInFallback == '/') || (lastCharInFallback == '\\'))
               {
                  // If the fall back is also some sort of path, then use the default file name.
                  resolvedFallback = new StringBuilder(defaultResolvedFileName);
               }
               else
               {
                  // Use only the file name part of the fall back path
                  resolvedFallback = new StringBuilder(new File(resolvedFallback.toString()).getName());
               }
               // Append fall back to resolved name
               resolvedName.append(resolvedFallback);
            }
            else
            {
               // No fall back - use default name (will already have the extension)
               resolvedName.append(defaultResolvedFileName);
            }
         }

         // Return resolved file name.
         return resolvedName.toString();
      }
      else
      {
         if ((fallback != null) && (fallback.length() != 0))
         {
            // No preferred file name specified, try fall back instead
            return resolveDestinationFileName(context, fallback, null);
         }
         else
         {
            return defaultResolvedFileName;
         }
      }
   }
}
