/*
 * Indexes the documents produced for one scope batch, then picks, for a given scope and
 * destination, which of them to deliver and in what order. The constructor runs three info store
 * queries: master documents are keyed by source document ID, static documents by their first
 * source document ID, and child artifacts are split into plugin artifacts (keyed by scope, format
 * and destination) and regular artifacts (keyed by scope, format and source document).
 * getDocuments reads these maps and skips documents excluded by plugin artifact formats in
 * distribution mode 2. It expands each kept document into one send entry per file locale, attaches
 * personalization placeholder maps to regular artifacts and orders the result through
 * sortDocumentInfo. m_scopeInformation is filled during initialization and read both there and in
 * getDocuments, so initialization must finish before documents are requested.
 */
package com.torvevia.publisher.common;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClauseBuilder;
import com.torvevia.publisher.distribution.PlaceholderHelper;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.processing.JobHelper;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItem;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItems;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientPerDocProfileMapping;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTarget;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTargets;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDynaRecipientProfileValueMappings;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerInfo;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlers;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IContent;
import com.crystaldecisions.sdk.occa.infostore.IDestination;
import com.crystaldecisions.sdk.occa.infostore.IDestinationFormat;
import com.crystaldecisions.sdk.occa.infostore.IDestinationFormats;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPluginArtifactFormat;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPluginArtifactFormats;
import com.crystaldecisions.sdk.occa.infostore.IDestinationStaticDocument;
import com.crystaldecisions.sdk.occa.infostore.IDestinationStaticDocuments;
import com.crystaldecisions.sdk.occa.infostore.IFile;
import com.crystaldecisions.sdk.occa.infostore.IFiles;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalFiles;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValues;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValuesSet;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationDocumentVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValue;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValues;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the per-scope-batch indexes built at construction; instances are meant to be queried
 * repeatedly through getDocuments, once per scope and destination.
 */
public class ScopeBatchDocuments
{
   /**
    * Developer log; administrator-facing messages go separately to the adminLog passed into each
    * method.
    */
   private static ILogger LOG = LoggerManager.getLogger(ScopeBatchDocuments.class);
   /**
    * Plugin artifacts grouped by scope, format and destination. The value is a list because
    * several artifacts can share one key, and one artifact is listed under every destination named
    * in its SI_DELIVER_TO_DESTINATIONS property.
    */
   private Map<PluginArtifactKey, List<IInfoObject>> m_pluginArtifacts = null;
   /**
    * Static documents keyed by the first ID in their source document collection; if two static
    * documents share that first ID, the one stored later replaces the earlier.
    */
   private Map<Integer, IInfoObject> m_staticDocumentsBySourceID = null;
   /**
    * Regular (non-plugin) artifacts, one per key; a later artifact with an equal key replaces the
    * earlier one in the map.
    */
   private Map<ArtifactKey, IInfoObject> m_artifactsByArtifactKey = null;
   /**
    * Master copies of the scope batch documents keyed by source document ID, consulted in
    * getDocuments for the per-scope delivery rule result.
    */
   private Map<Integer, IProcessingPublicationInfo> m_scopeBatchMasterDocuments = null;
   /**
    * Text describing the scope of each indexed object, keyed by info object ID: an empty string
    * for static documents, the description for regular artifacts and a bracketed list for plugin
    * artifacts.
    */
   private Map<Integer, String> m_scopeInformation = null;
   /**
    * Destination part of a PluginArtifactKey when getDocuments runs without a destination; a
    * plugin artifact is found in that case only if its SI_DELIVER_TO_DESTINATIONS entries contain
    * exactly this string.
    */
   public static String DEFAULT_DESTINATION_ID = "DefaultDestination";

   /**
    * One deliverable file entry built by getDocuments; a document with several file locales yields
    * one of these per locale, all sharing the same infoObject and documentID.
    */
   public static class ScopeBatchDocumentInfo
   {
      /**
       * Stays -1 only if never filled; getDocuments always sets it from the info object ID.
       */
      public int documentID = -1;
      public String documentName = null;
      public String documentKind = null;
      /**
       * Stays the empty string when the info object is not an IContent.
       */
      public String mimeType = "";
      /**
       * FRS path URL of the file collection followed by the actual name of its first file, or of
       * the first file for the entry's locale.
       */
      public String frsPath = null;
      /**
       * Encrypted cipher key of the first file, or null when that file is not encrypted.
       */
      public String cipher = null;
      public String scopeInfo = null;
      public IInfoObject infoObject = null;
      /**
       * Left at -1 for plugin artifacts; for static documents it is the source document ID used as
       * the map key, for artifacts the key's source document ID.
       */
      public int sourceDocumentID = -1;
      /**
       * Set only for regular artifacts; the same map instance is shared by every entry of one
       * source document within a single getDocuments call.
       */
      public Map<String, String> personalizationPlaceholderMap = null;
   }

   /**
    * Map key for regular artifacts: two keys match when scope ID, source document ID and format
    * match, the format compared without regard to case.
    */
   public static class ArtifactKey
   {
      public int scopeID = -1;
      public String format = null;
      public int sourceDocumentID = -1;
      public boolean equals(Object other)
      {
         ScopeBatchDocuments.ArtifactKey otherKey;
         if (other instanceof ScopeBatchDocuments.ArtifactKey)
         {
            otherKey = (ScopeBatchDocuments.ArtifactKey)other;
         }
         else
         {
            return false;
         }

         if((otherKey.format == null || this.format == null) && !otherKey.format.equalsIgnoreCase(this.format))
         {
            return false;
         }
         else
         {
            // Example: scope 3, format "PDF", source 42 equals scope 3, format "pdf", source 42,
            // but not scope 4 with the same format and source.
            return (otherKey.scopeID == this.scopeID && otherKey.format.equalsIgnoreCase(this.format) && otherKey.sourceDocumentID == this.sourceDocumentID);
         }
      }

      public int hashCode()
      {
         // Lowercasing with Locale.ENGLISH keeps the hash consistent with the case-insensitive
         // equals; for format "Pdf", scope 3 and source 42 the hashed string is the hash of "pdf"
         // followed by "_3_42".
         return ((this.format.toLowerCase(Locale.ENGLISH).hashCode() + "_" + this.scopeID + "_" + sourceDocumentID).hashCode());
      }
   }

   /**
    * Map key for plugin artifacts; unlike ArtifactKey, format and destination are compared
    * case-sensitively, so "PDF" and "pdf" are different keys.
    */
   public static class PluginArtifactKey
   {
      public int scopeID = -1;
      public String format = null;
      public String destination = null;
      public boolean equals(Object other)
      {
         ScopeBatchDocuments.PluginArtifactKey otherKey;
         if (other instanceof ScopeBatchDocuments.PluginArtifactKey)
         {
            otherKey = (ScopeBatchDocuments.PluginArtifactKey)other;
         }
         else
         {
            return false;
         }

         // A null format on exactly one side makes the keys unequal.
         if((otherKey.format == null || this.format == null) && otherKey.format != this.format)
         {
            return false;
         }
         else if((otherKey.destination == null || this.destination == null) && otherKey.destination != this.destination)
         {
            return false;
         }
         else
         {
            // Example: scope 2, format "X", destination "Mail" matches only another key with
            // exactly scope 2, "X" and "Mail".
            return (otherKey.scopeID == this.scopeID && otherKey.format.equals(this.format) && otherKey.destination.equals(this.destination));
         }
      }

      public int hashCode()
      {
         // Concatenation renders a null field as "null"; scope 2, format "X", destination
         // "DefaultDestination" hashes the string "X_DefaultDestination_2".
         return ((this.format + "_" + this.destination + "_" + this.scopeID).hashCode());
      }
   }

   /**
    * The maps must exist before initializeScopeBatchDocuments runs, because it writes straight
    * into them. Calling that public method again later adds to the current entries and may
    * overwrite them, since nothing clears the maps.
    */
   public ScopeBatchDocuments(IAdaptableInfoStore infoStore, IPublication publication, IScopeBatch scopeBatch, ILogger adminLog) throws SDKException
   {
      m_pluginArtifacts = new HashMap<PluginArtifactKey, List<IInfoObject>>();
      m_staticDocumentsBySourceID = new HashMap<Integer, IInfoObject>();
      m_artifactsByArtifactKey  = new HashMap<ArtifactKey, IInfoObject>();
      m_scopeBatchMasterDocuments  = new HashMap<Integer, IProcessingPublicationInfo>();
      m_scopeInformation = new HashMap<Integer, String>();
      initializeScopeBatchDocuments(infoStore, publication, scopeBatch, adminLog);
   }

   /**
    * These getters return the live maps themselves, so callers see later changes and any change a
    * caller makes is visible to getDocuments.
    */
   protected Map<PluginArtifactKey, List<IInfoObject>> getPluginArtifacts()
   {
      return m_pluginArtifacts;
   }
   protected Map<Integer, IInfoObject> getStaticDocuments()
   {
      return m_staticDocumentsBySourceID;
   }
   protected Map<ArtifactKey, IInfoObject> getArtifacts()
   {
      return m_artifactsByArtifactKey;
   }
   protected Map<Integer, IProcessingPublicationInfo> getScopeBatchMasterDocuments()
   {
      return m_scopeBatchMasterDocuments;
   }



   /**
    * Runs three queries in a fixed order: master documents, then static documents, then artifacts.
    * Static documents must come first because the artifact loop skips their IDs and would
    * otherwise also index them as artifacts. Plugin scope information reads m_scopeInformation as
    * filled so far, so only entries stored earlier in this method can appear in it.
    */
   public void initializeScopeBatchDocuments(IAdaptableInfoStore infoStore, IPublication publication, IScopeBatch scopeBatch, ILogger adminLog) throws SDKException
   {
       // Collect the info objects for the master copies of the ScopeBatch documents.
       WhereClause whereClause = WhereClauseBuilder.equals(CePropertyID.SI_PARENTID, scopeBatch.getID());
       // Selects every object whose parent is the scope batch; each result is treated as a master
       // document.
       for (IInfoObject scopeBatchDoc : SDKHelper2.batchQuery(infoStore,
                                   "static, SI_UNIVERSE, SI_BUSINESSVIEWS, SI_ARTIFACTS_SCOPEBATCH, SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, SI_PUBLICATIONS FROM CI_INFOOBJECTS",
                                   whereClause,
                                   1000, "ScopeBatch master documents for ScopeBatch [" + scopeBatch.getID() + "]"))
       {
           // The cast requires every child of the scope batch to implement
           // IProcessingPublicationInfo; any other object type would raise ClassCastException
           // here.
           IProcessingPublicationInfo nextDoc = (IProcessingPublicationInfo) scopeBatchDoc;
           // Keyed by source document ID so getDocuments can find the master for a report named in
           // a destination; two masters with the same source ID leave only the last one.
           m_scopeBatchMasterDocuments.put(new Integer(nextDoc.getSourceDocumentID()), nextDoc);
       }

       //add static document into the list
       List staticDocumentIDs = scopeBatch.getDistributionState().getStaticDocuments();
       // Skips the second query when the distribution state lists no static documents, so no IN
       // clause is built from an empty list.
       if(staticDocumentIDs.size() > 0)
       {
           whereClause = WhereClauseBuilder.in(CePropertyID.SI_ID, staticDocumentIDs);
           for (IInfoObject staticDocument : SDKHelper2.batchQuery(infoStore,
                   "static, SI_ARTIFACTS_SCOPEBATCH, SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, SI_PUBLICATIONS FROM CI_INFOOBJECTS",
                   whereClause,
                   1000, "copied static documents for ScopeBatch [" + scopeBatch.getID() + "]"))
           {
               // Static documents go through the same destination removal and file update as the
               // artifacts below before they are indexed.
               JobHelper.removeDestinations(staticDocument);
               JobHelper.updateFiles(staticDocument);//update files location.
               // Only the first source document is used; a static document with no source
               // documents is never put into the map and so can never be sent.
               Collection sourceDocs = ((IPublicationInfo)staticDocument).getSourceDocuments();
               Iterator iter = sourceDocs.iterator();
               //If multiple source documents contained, we will only
               //deliver the master copy(first document).
               if(iter.hasNext())
               {
                   Integer sourceDocID = (Integer)iter.next();
                   m_staticDocumentsBySourceID.put(sourceDocID, staticDocument);
                   // Static documents carry an empty scope description, which ends up as their
                   // send entry's scopeInfo.
                   m_scopeInformation.put(staticDocument.getID(), "");
               }
           }
       }
       //add artifacts (plugin artifacts and regular artifacts, static documents are skipped) into the m_artifactsByArtifactKey, m_pluginArtifacts maps
       WhereClause artifactWhereClause =
           WhereClauseBuilder.children(
                   WhereClauseBuilder.equals(CePropertyID.SI_NAME, "PublicationScopeBatch-Artifact"),
                   WhereClauseBuilder.equals(CePropertyID.SI_ID, scopeBatch.getID()));


       // The where clause passes a name match on "PublicationScopeBatch-Artifact" and the scope
       // batch ID to WhereClauseBuilder.children; every result is one candidate artifact for this
       // batch.
       for (IInfoObject artifact : SDKHelper2.batchQuery(
               infoStore,
               "static, SI_ARTIFACTS_SCOPEBATCH, SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, SI_PUBLICATIONS FROM CI_INFOOBJECTS",
               artifactWhereClause,
               1000, "artifacts for ScopeBatch [" + scopeBatch.getID() + "]"))
       {
          // Destinations are removed from every returned object, including static documents that
          // the next check then skips.
          JobHelper.removeDestinations(artifact);

          // The static document ID list is compared with Integer equality, so it must hold Integer
          // values for the skip to take effect.
          if(staticDocumentIDs.contains(new Integer(artifact.getID())))
          {
              continue;
          }
          // objects that are not IPublicationInfo are skipped
          if (artifact instanceof IPublicationInfo)
          {
              // Plugin artifacts are indexed per destination; regular artifacts are indexed per
              // source document in the else branch.
              if(((IPublicationInfo)artifact).isPluginArtifact())
              {

                  //If it is a plugin artifact, create a PluginArtifactKey for this artifact and add it to the list of plugin artifacts.
                  //The PluginArtifactKey is the key into the plugin artifact map and consists of scope ID, format and destination
                  //If the SI_DELIVER_TO_DESTINATIONS property does not specify a destination we cannot process it
                  JobHelper.updateFiles(artifact);//update the tmp files location
                  // A missing SI_DELIVER_TO_DESTINATIONS property, or an empty one below, is
                  // logged as a warning to both logs and the artifact is skipped, so no
                  // destination will ever receive it.
                  IProperty deliverToDestinationsBag = artifact.properties().getProperty(PropertyIDs.SI_DELIVER_TO_DESTINATIONS);
                  if(deliverToDestinationsBag == null)
                  {
                      if (LOG.isWarnEnabled())
                      {
                          LOG.warn("Plugin artifact " + artifact.getTitle() + " [" + artifact.getID() + "] for ScopeBatch [" + scopeBatch.getID() + "] does not specify a destination.");
                      }
                      if (adminLog.isWarnEnabled())
                      {
                          Object[] params = {artifact.getTitle(), new Integer(artifact.getID()), new Integer(scopeBatch.getID())};
                          adminLog.warn(new LogContext(LogResourceCode.ProcessingCodes.PLUGIN_ARTIFACT_NO_DESTINATIONS, params));
                      }
                      continue;
                  }

                  // Wraps the property bag as an array whose length is read from SI_TOTAL.
                  PropertyArrayHelper deliverToDestinations = new PropertyArrayHelper((PropertyBag)deliverToDestinationsBag.getValue(), PropertyIDs.SI_TOTAL);

                  if(deliverToDestinations.size() < 1)
                  {
                      if (LOG.isWarnEnabled())
                      {
                          LOG.warn("Plugin artifact " + artifact.getTitle() + " [" + artifact.getID() + "] for ScopeBatch [" + scopeBatch.getID() + "] does not specify a destination.");
                      }
                      if (adminLog.isWarnEnabled())
                      {
                          Object[] params = {artifact.getTitle(), new Integer(artifact.getID()), new Integer(scopeBatch.getID())};
                          adminLog.warn(new LogContext(LogResourceCode.ProcessingCodes.PLUGIN_ARTIFACT_NO_DESTINATIONS, params));
                      }
                      continue;
                  }

                  // One key per named destination: an artifact naming destinations "A" and "B" is
                  // added to two lists, one keyed with "A" and one with "B".
                  for(int j = 0; j < deliverToDestinations.size(); j++)
                  {

                      PluginArtifactKey key = new PluginArtifactKey();
                      key.scopeID = ((IPublicationInfo)artifact).getScopeID();
                      key.format = ((IPublicationInfo)artifact).getFormat();
                      // The destination string must match exactly what getDocuments builds: the
                      // destination's name, or DEFAULT_DESTINATION_ID when none is given.
                      key.destination = deliverToDestinations.get(j).toString();

                      List<IInfoObject> documentList = m_pluginArtifacts.get(key);
                      if(documentList == null)
                      {
                          documentList = new LinkedList<IInfoObject>();
                          m_pluginArtifacts.put(key, documentList);
                      }

                      //add this one to the list.
                      documentList.add(artifact);
                      // Recomputed for each destination with the same result; the put simply
                      // overwrites the previous value.
                      m_scopeInformation.put(artifact.getID(), calculatePluginScopeInformation(artifact));
                  }
              }
              else  //not a plugin artifact
              {
                  //The key for an artifact consists of scope ID, format and source document ID
                  Collection sourceDocuments = ((IPublicationInfo) artifact).getSourceDocuments();
                  // A regular artifact without source documents cannot be keyed, so it is logged
                  // as an error and left out; a destination that later asks for its scope, format
                  // and source document finds no artifact, and getDocuments throws unless another
                  // artifact has the same key.
                  if(sourceDocuments != null && sourceDocuments.size() > 0)
                  {
                      JobHelper.updateFiles(artifact);//update the tmp files location

                      //If multiple source documents contained, we will only
                      //deliver the master copy(first document)
                      Integer sourceDocumentID = (Integer) sourceDocuments.iterator().next();

                      // Keyed by the artifact's own scope ID and format plus the first source
                      // document; getDocuments builds the same kind of key from the destination's
                      // format strings.
                      ArtifactKey key = new ArtifactKey();
                      key.scopeID = ((IPublicationInfo) artifact).getScopeID();
                      key.format = ((IPublicationInfo) artifact).getFormat();
                      key.sourceDocumentID = sourceDocumentID.intValue();

                      // An existing artifact with an equal key (format compared ignoring case) is
                      // replaced by this one.
                      m_artifactsByArtifactKey.put(key, artifact);
                      // The artifact's description becomes its scope information and is what
                      // getDocuments returns as scopeInfo for it.
                      m_scopeInformation.put(artifact.getID(), artifact.getDescription());

                  }
                  else
                  {
                      // Only logged; processing continues with the next artifact instead of
                      // failing the batch.
                      if (LOG.isErrorEnabled())
                      {
                          LOG.error("An artifact " + artifact.getTitle() + " [" + artifact.getID() + "] for ScopeBatch [" + scopeBatch.getID() + "] does not contain enough information to be distributed.");
                      }
                      if (adminLog.isErrorEnabled())
                      {
                          Object[] params = {artifact.getTitle(), new Integer(artifact.getID()), new Integer(scopeBatch.getID())};
                          adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.ARTIFACT_MISSING_INFORMATION, params));
                      }
                  }
              }

          }
       }
   }

   /**
    * Returns the list of documents to send for the given scope and destination: plugin artifacts,
    * static documents and artifacts, one entry per file locale, ordered by sortDocumentInfo.
    * If the destination is null or specifies no documents, everything for the scope is sent.
    */

   public List<ScopeBatchDocumentInfo> getDocuments(IPublication publication, IScopeBatch scopeBatch, int scope, IDestination destination, ILogger adminLog) throws SDKException, PublishingException
   {


       // Four work lists, all filled before any send entry is built, so an exclusion found for any
       // plugin format applies to every document sent in this call.
       List<PluginArtifactKey> pluginArtifactsToSend = new Vector<PluginArtifactKey>();
       List<Integer> staticDocumentsToSend = new Vector<Integer>();
       List<ArtifactKey> artifactsToSend = new Vector<ArtifactKey>();
       // Holds source document IDs taken from plugin artifacts in mode 2; later loops compare
       // document IDs against it.
       List<Integer> documentsToExclude = new Vector<Integer>();

       // Without a destination, the publication's default plugin artifact formats apply.
       IDestinationPluginArtifactFormats pluginArtifactFormats = null;

       // Collect a list of plugin artifact formats we need to send, and a list of documents we
       // shouldn't send separately.
       if (destination != null)
       {
           pluginArtifactFormats = destination.getDestinationPluginArtifactFormats();
       }
       else
       {
           pluginArtifactFormats = publication.getDefaultDestinationPluginArtifactFormats();
       }

       // With no plugin artifact formats, no plugin artifacts are sent and nothing is excluded.
       if (pluginArtifactFormats.size() > 0)
       {

           for (int i = 0; i < pluginArtifactFormats.size(); i++)
           {

               IDestinationPluginArtifactFormat pluginArtifactFormat = (IDestinationPluginArtifactFormat) pluginArtifactFormats.get(i);

               PluginArtifactKey key = new PluginArtifactKey();
               // Keys use the scope requested by the caller, not the scope stored on the artifact,
               // so only plugin artifacts indexed under this scope match.
               key.scopeID = scope;
               key.format = pluginArtifactFormat.getFormat();

               // destination can be null in the case of a default distribution
               if (destination != null)
               {
                   key.destination = destination.getName();
               }
               else
               {
                   // Must match the destination string the plugin artifacts were indexed under
                   // during initialization.
                   key.destination = ScopeBatchDocuments.DEFAULT_DESTINATION_ID;
               }

               pluginArtifactsToSend.add(key);

               // Every format is queued for sending whatever its mode; mode 2 additionally causes
               // exclusions.
               int distributionMode = pluginArtifactFormat.getDistributionMode();

               // In mode 2 the source documents of each matching plugin artifact are excluded.
               // Example: a matching plugin artifact with source documents 42 and 57 causes any
               // static document, artifact or plugin artifact with ID 42 or 57 to be skipped
               // below, and also a static document whose first source document ID is 42 or 57.
               if (distributionMode == 2)
               {
                   // record the source doc ids of these plugin artifacts; don't send these docs
                   List<IInfoObject> documentList = getPluginArtifacts().get(key);
                   if (documentList != null)
                   {
                       Iterator<IInfoObject> itr = documentList.iterator();
                       while (itr.hasNext())
                       {

                           IInfoObject document = itr.next();
                           IPublicationInfo publicationInfo = (IPublicationInfo) document;
                           // The source document collection is added as is; its elements are
                           // Integer IDs, which the contains checks below compare with the
                           // document IDs.
                           documentsToExclude.addAll(publicationInfo.getSourceDocuments());
                       }
                   }
               }

           }
       }

       // Build the lists of documents and artifacts we still need to send
       boolean destinationInformationFound = false;
       if (destination != null)
       {

           IDestinationStaticDocuments staticDocuments = destination.getDestinationStaticDocuments();
           IDestinationFormats documents = destination.getDestinationFormats();
           // if what should be sent to this destination is specified, we should not send everything
           // systemwide. if there is nothing specified in the destination, we should send everything
           // as if there was no destination at all.
           if (documents.size() > 0 ||  staticDocuments.size() > 0)
           {
               // Selective distribution: only the static documents and reports named by the
               // destination are sent. When the destination names neither, the default branch
               // below sends everything, just as with no destination.
               destinationInformationFound = true;

               // Get the static documents specified
               for (int i = 0; i < staticDocuments.size(); i++)
               {

                   IDestinationStaticDocument staticDocument = (IDestinationStaticDocument) staticDocuments.get(i);
                   Integer id = new Integer(staticDocument.getStaticDocumentID());
                   // Static documents are taken only if their ID is among the publication's
                   // documents; others named by the destination are silently ignored.
                   if (publication.getDocuments().contains(id.intValue()))
                   {
                       staticDocumentsToSend.add(id);
                   }
               }

               // Get the list of reports specified
               for (int i = 0; i < documents.size(); i++)
               {

                   IDestinationFormat document = (IDestinationFormat) documents.get(i);
                   int sourceDocID = document.getSourceDocumentID();

                   // Reports not among the publication's documents are ignored as well.
                   if (publication.getDocuments().contains(sourceDocID))
                   {
                       //For a scope batch job, check the delivery rule results
                       //of the master document.
                       //If it has passed the check, we then send out its
                       //artifacts.
                       IProcessingPublicationInfo scopeBatchMasterDoc;
                       // A report without a master document is always sent; one with a master is
                       // sent for this scope only if the master's delivery rule result for the
                       // scope is true.
                       scopeBatchMasterDoc = getScopeBatchMasterDocuments().get(new Integer(sourceDocID));
                       if ((scopeBatchMasterDoc == null) || (scopeBatchMasterDoc.getDeliveryRuleResults(scope)))
                       {

                           IFormatInfos formatInfos = document.getFormatInfos();
                           // One artifact key per requested format. Example: formats "PDF" and
                           // "Excel" for report 42 in scope 3 give keys (3, PDF, 42) and (3,
                           // Excel, 42), and each must exist in the artifact map or getDocuments
                           // throws.
                           for (int j = 0; j < formatInfos.size(); j++)
                           {

                               IFormatInfo formatInfo = (IFormatInfo) formatInfos.get(j);
                               String formatString = formatInfo.getFormatString();

                               ArtifactKey key = new ArtifactKey();
                               key.scopeID = scope;
                               key.format = formatString;
                               key.sourceDocumentID = sourceDocID;
                               artifactsToSend.add(key);

                           }

                       }
                   }
               }
           }
       }

       if (destinationInformationFound == false)
       {
           // There's no destination-specific information found so
           // send everything.
           staticDocumentsToSend.addAll(getStaticDocuments().keySet());
           // Default distribution sends every static document, whatever its scope, but only those
           // artifacts whose key scope equals the requested scope.
           Iterator iter = getArtifacts().keySet().iterator();
           while (iter.hasNext())
           {
               ArtifactKey key = (ArtifactKey) iter.next();
               if (key.scopeID == scope)
               {
                   artifactsToSend.add(key);
               }
           }
       }

       // Build the send infos for the plugin artifacts
       List<ScopeBatchDocumentInfo> documentSendInfos = new Vector<ScopeBatchDocumentInfo>();
       // Plugin artifact entries are built first, then static documents, then artifacts;
       // sortDocumentInfo regroups them afterwards.
       for (int i = 0; i < pluginArtifactsToSend.size(); i++)
       {

           PluginArtifactKey key = pluginArtifactsToSend.get(i);
           // A format with no indexed plugin artifacts for this scope and destination is skipped
           // without an error, unlike missing static documents and artifacts.
           List<IInfoObject> documentList = getPluginArtifacts().get(key);
           if (documentList == null)
           {
               continue;
           }
           Iterator<IInfoObject> itr = documentList.iterator();
           while (itr.hasNext())
           {

               IInfoObject document = itr.next();
               // Compared by the plugin artifact's own ID against the excluded source document
               // IDs.
               if (documentsToExclude.contains(document.getID()))
               {
                   continue;
               }
               // Objects with no files have nothing to deliver and produce no entry.
               IFiles documentFiles = document.getFiles();
               if ((documentFiles == null) || (documentFiles.size() <= 0))
               {
                   continue;
               }
               // A null locale list means one entry for the first file; otherwise one entry is
               // built per locale.
               List<Locale> docLocales = document.getFileLocales();
               if (docLocales == null)
               {
                   ScopeBatchDocumentInfo documentSendInfo = new ScopeBatchDocumentInfo();
                   documentSendInfo.infoObject = document;
                   // Example: a path URL "U/" and an actual name "f.pdf" give "U/f.pdf".
                   documentSendInfo.frsPath = documentFiles.getFRSPathURL() + ((IFile) documentFiles.get(0)).getActualName();
                   // The cast requires the file collection to implement IInternalFiles; the cipher
                   // is read from the first file.
                   documentSendInfo.cipher = ((IInternalFiles) documentFiles).isFileEncrypted(0) ? ((IInternalFiles) documentFiles).getEncryptedCipherKey(0) : null;
                   documentSendInfo.documentName = document.getTitle();
                   documentSendInfo.documentID = document.getID();
                   documentSendInfo.documentKind = document.getKind();
                   // For plugin artifacts this is the bracketed list built by
                   // calculatePluginScopeInformation; plugin entries get no sourceDocumentID and
                   // no placeholder map.
                   documentSendInfo.scopeInfo = m_scopeInformation.get(document.getID());
                   if (document instanceof IContent)
                   {
                       documentSendInfo.mimeType = ((IContent) document).getMimeType();
                   }
                   documentSendInfos.add(documentSendInfo);
                   continue;
               }
               List<Locale> titleLocales;
               try
               {
                   // A PropertyNotFound here is treated as having no localized titles, so every
                   // locale falls back to the decorated title.
                   titleLocales = document.getTitleLocales();
               }
               catch (SDKException.PropertyNotFound e)
               {
                   // no localized titles
                   titleLocales = null;
               }

               for (Locale loc : docLocales)
               {
                   ScopeBatchDocumentInfo documentSendInfo = new ScopeBatchDocumentInfo();
                   documentSendInfo.infoObject = document;
                   // Files are looked up per locale with the DEFAULT option, and the entry points
                   // at the first file returned for that locale.
                   documentSendInfo.frsPath = document.getFiles(loc, IInfoObject.LocaleOption.DEFAULT).getFRSPathURL() +
                           ((IFile) document.getFiles(loc, IInfoObject.LocaleOption.DEFAULT).get(0)).getActualName();
                   documentSendInfo.cipher = ((IInternalFiles) documentFiles).isFileEncrypted(0) ? ((IInternalFiles) documentFiles).getEncryptedCipherKey(0) : null;
                   // Uses the localized title when one exists for this locale.
                   if (titleLocales != null && titleLocales.contains(loc) )
                   {
                       documentSendInfo.documentName = document.getTitle(loc);
                   }
                   else
                   {
                       // Example: title "Sales" with Locale.GERMANY gives "Sales (de_DE)", keeping
                       // per-locale entries distinguishable.
                       documentSendInfo.documentName = document.getTitle() + " (" + loc.toString() + ")";
                   }
                   documentSendInfo.documentID = document.getID();
                   documentSendInfo.documentKind = document.getKind();
                   documentSendInfo.scopeInfo = m_scopeInformation.get(document.getID());
                   if (document instanceof IContent)
                   {
                       documentSendInfo.mimeType = ((IContent) document).getMimeType();
                   }
                   documentSendInfos.add(documentSendInfo);
               } // locale
           } // document

       } // plugin artifact format

       // Find the static documents corresponding to the static document ids we collected before.
       // In the case of a default distribution, these are all the static documents;
       // in a selective distribution, they are the static documents specified in the destination.
       for (int i = 0; i < staticDocumentsToSend.size(); i++)
       {

           // In default distribution these IDs are the map keys themselves; in selective
           // distribution they come from the destination and may not be keys of the map.
           Integer id = staticDocumentsToSend.get(i);
           IInfoObject document = getStaticDocuments().get(id);

           // A requested static document that is not indexed is reported to both logs and then
           // aborts the whole call with StaticDocumentNotFound, so no partial list is returned.
           if (document == null)
           {
               if (LOG.isErrorEnabled())
               {
                   LOG.error("Did not find static document with id [" + id + "] " +
                           " for ScopeBatch [" +  scopeBatch.getID() + "], scope [" + scope + "]");
               }

               if (adminLog.isErrorEnabled())
               {
                   Object[] params = {id, new Integer(scopeBatch.getID()), new Integer(scope)};
                   adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.MISSING_STATIC_DOCUMENT, params));
               }

               throw new PublishingException.StaticDocumentNotFound(id);
           }
           // make sure the document isn't excluded
           if (documentsToExclude.contains(document.getID()) || documentsToExclude.contains(id))
           {
               continue;
           }
           IFiles documentFiles = document.getFiles();
           if ((documentFiles == null) || (documentFiles.size() <= 0))
           {
               continue;
           }
           // Same locale handling as for plugin artifacts, but entries also carry the source
           // document ID.
           List<Locale> docLocales = document.getFileLocales();
           // if docLocales is null, send only one document, the first file of the document
           // otherwise send one document per locale, each with the appropriate locale
           if (docLocales == null)
           {
               ScopeBatchDocumentInfo documentSendInfo = new ScopeBatchDocumentInfo();
               documentSendInfo.infoObject = document;
               // pick up the first file location of the document
               documentSendInfo.frsPath = documentFiles.getFRSPathURL() + ((IFile) documentFiles.get(0)).getActualName();
               documentSendInfo.cipher = ((IInternalFiles) documentFiles).isFileEncrypted(0) ? ((IInternalFiles) documentFiles).getEncryptedCipherKey(0) : null;
               documentSendInfo.documentName = document.getTitle();
               documentSendInfo.documentID = document.getID();
               documentSendInfo.documentKind = document.getKind();
               // The map key, which is the static document's first source document ID.
               documentSendInfo.sourceDocumentID = id.intValue();
               documentSendInfo.scopeInfo = m_scopeInformation.get(document.getID());
               if (document instanceof IContent)
               {
                   documentSendInfo.mimeType = ((IContent)document).getMimeType();
               }
               documentSendInfos.add(documentSendInfo);
           }
           else
           {
               List<Locale> titleLocales;
               try
               {
                   titleLocales =  document.getTitleLocales();
               }
               catch (SDKException.PropertyNotFound e)
               {
                   // no localized titles
                   titleLocales = null;
               }

               // One entry per file locale, each with its own path and name, all reading the
               // cipher from the first file of the whole collection.
               for (Locale loc : docLocales)
               {
                   ScopeBatchDocumentInfo documentSendInfo = new ScopeBatchDocumentInfo();
                   documentSendInfo.infoObject = document;
                   documentSendInfo.frsPath = document.getFiles(loc, IInfoObject.LocaleOption.DEFAULT).getFRSPathURL() +
                           ((IFile) document.getFiles(loc, IInfoObject.LocaleOption.DEFAULT).get(0)).getActualName();
                   documentSendInfo.cipher = ((IInternalFiles) documentFiles).isFileEncrypted(0) ? ((IInternalFiles) documentFiles).getEncryptedCipherKey(0) : null;
                   if (titleLocales != null && titleLocales.contains(loc))
                   {
                       documentSendInfo.documentName = document.getTitle(loc);
                   }
                   else
                   {
                       documentSendInfo.documentName = document.getTitle() + " (" + loc.toString() + ")";
                   }
                   documentSendInfo.documentID = document.getID();
                   documentSendInfo.documentKind = document.getKind();
                   documentSendInfo.sourceDocumentID = id.intValue();
                   documentSendInfo.scopeInfo = m_scopeInformation.get(document.getID());
                   if (document instanceof IContent)
                   {
                       documentSendInfo.mimeType = ((IContent)document).getMimeType();
                   }
                   documentSendInfos.add(documentSendInfo);
               } // locale
           }
       } // static document


       // Find the artifacts corresponding to the artifact keys we collected before.
       // Personalization placeholder maps are cached per source document ID.
       Map<Integer, Map<String, String>> personalizationPlaceholderMapCache = new HashMap<Integer, Map<String, String>>();

       // Every collected key must resolve to an indexed artifact; the first key that does not
       // aborts the call.
       for (int i = 0; i < artifactsToSend.size(); i++)
       {

           ArtifactKey key = artifactsToSend.get(i);
           // Lookup uses ArtifactKey equality, so the destination's format string matches an
           // artifact format that differs only in case.
           IInfoObject artifact = getArtifacts().get(key);

           if (artifact == null)
           {
               if (LOG.isErrorEnabled())
               {
                   LOG.error("Did not find artifact with source ID [" + key.sourceDocumentID + "], format [" + key.format + "] " +
                           "for ScopeBatch [" + scopeBatch.getID()+ "], scope [" + scope + "]");
               }
               if (adminLog.isErrorEnabled())
               {
                   Object[] params = {new Integer(key.sourceDocumentID),  key.format,  new Integer(scopeBatch.getID()), new Integer(scope)};
                   adminLog.error(new LogContext(LogResourceCode.ProcessingCodes.MISSING_ARTIFACT_DOCUMENT, params));
               }
               // The exception carries the source document ID as text; entries already built are
               // discarded.
               throw new PublishingException.PublicationDocumentNotFound(String.valueOf(key.sourceDocumentID));
           }
           // Artifacts are excluded only by their own ID, not by their source document ID.
           if (documentsToExclude.contains(artifact.getID()))
           {
               continue;
           }
           IFiles artifactFiles = artifact.getFiles();
           if ((artifactFiles == null) || (artifactFiles.size() <= 0))
           {
               continue;
           }
           List<Locale> docLocales = artifact.getFileLocales();

           //check if we have already got the hashmap containing personalization placeholders for this
           //source document ID in the cache
           if(!personalizationPlaceholderMapCache.containsKey(key.sourceDocumentID))
           {
               // Built at most once per source document per call, and only for artifacts that pass
               // the exclusion and file checks; formats of the same report then share one map.
               personalizationPlaceholderMapCache.put(key.sourceDocumentID, buildPersonalizationPlaceHolderMap(publication, scopeBatch, scope, key.sourceDocumentID));
           }

           // The scope passed here is the requested scope, so the placeholders hold that scope's
           // personalization values.
           Map<String, String> personalizationPlaceholderMap = personalizationPlaceholderMapCache.get(key.sourceDocumentID);

           // how to determine locales for an artifact - see static documents above.
           if (docLocales == null)
           {
               ScopeBatchDocumentInfo documentSendInfo = new ScopeBatchDocumentInfo();
               documentSendInfo.infoObject = artifact;
               documentSendInfo.frsPath = artifactFiles.getFRSPathURL() + ((IFile) artifactFiles.get(0)).getActualName();
               documentSendInfo.cipher = ((IInternalFiles) artifactFiles).isFileEncrypted(0) ? ((IInternalFiles) artifactFiles).getEncryptedCipherKey(0) : null;
               documentSendInfo.scopeInfo = artifact.getDescription();
               documentSendInfo.documentName = artifact.getTitle();
               documentSendInfo.documentID = artifact.getID();
               documentSendInfo.documentKind = artifact.getKind();
               documentSendInfo.scopeInfo = m_scopeInformation.get(artifact.getID());
               // Placeholder map and source document ID are attached only to regular artifacts.
               documentSendInfo.personalizationPlaceholderMap = personalizationPlaceholderMap;
               documentSendInfo.sourceDocumentID = key.sourceDocumentID;
               if (artifact instanceof IContent)
               {
                   documentSendInfo.mimeType = ((IContent)artifact).getMimeType();
               }
               documentSendInfos.add(documentSendInfo);
           }
           else
           {
               List<Locale> titleLocales;
               try
               {
                   titleLocales =  artifact.getTitleLocales();
               }
               catch (SDKException.PropertyNotFound e)
               {
                   // no localized titles
                   titleLocales = null;
               }

               // Same per-locale expansion as above; each locale entry carries the same
               // placeholder map and source document ID.
               for (Locale loc : docLocales)
               {
                   ScopeBatchDocumentInfo documentSendInfo = new ScopeBatchDocumentInfo();
                   documentSendInfo.infoObject = artifact;
                   documentSendInfo.frsPath = artifact.getFiles(loc, IInfoObject.LocaleOption.DEFAULT).getFRSPathURL() +
                           ((IFile) artifact.getFiles(loc, IInfoObject.LocaleOption.DEFAULT).get(0)).getActualName();
                   documentSendInfo.cipher = ((IInternalFiles) artifactFiles).isFileEncrypted(0) ? ((IInternalFiles) artifactFiles).getEncryptedCipherKey(0) : null;
                   documentSendInfo.scopeInfo = artifact.getDescription();
                   if (titleLocales != null && titleLocales.contains(loc))
                   {
                       documentSendInfo.documentName = artifact.getTitle(loc);
                   }
                   else
                   {
                       documentSendInfo.documentName = artifact.getTitle() + " (" + loc.toString() + ")";
                   }
                   documentSendInfo.documentID = artifact.getID();
                   documentSendInfo.documentKind = artifact.getKind();
                   // This later assignment decides scopeInfo: the value stored at initialization,
                   // which was the artifact's description.
                   documentSendInfo.scopeInfo = m_scopeInformation.get(artifact.getID());
                   documentSendInfo.personalizationPlaceholderMap = personalizationPlaceholderMap;
                   documentSendInfo.sourceDocumentID = key.sourceDocumentID;
                   if (artifact instanceof IContent)
                   {
                       documentSendInfo.mimeType = ((IContent)artifact).getMimeType();
                   }
                   documentSendInfos.add(documentSendInfo);
               } // locales
           }
       }


       // order document sending
       return sortDocumentInfo(publication, documentSendInfos);
   }

   /**
    * This returns a map used to substitute Personalization placeholders with the right
    * value depending on the scope.
    * For a dynamic recipients scope batch, it uses the PublicationDynaRecipientsProfileValueMappings
    * tree to match the Personalization Field names to their values in the
    * IDynamicRecipientProfileValues objects of the scope.
    * Otherwise, it uses the variable mappings of the document profile target for the names
    * and the document profile values of the scope for the values.
    *
    * @param publication
    * @param scopeBatch
    * @param scope
    * @param sourceDocumentID
    * @return the placeholder map
    * @throws SDKException
    */
   private static Map<String, String> buildPersonalizationPlaceHolderMap(IPublication publication, IScopeBatch scopeBatch, int scope, int sourceDocumentID) throws SDKException
   {
       // Maps placeholder keys (field name plus name or value suffix) to text; fields without
       // values receive only a name entry.
       Map<String, String> result = new HashMap<>();
       // Scope numbers start at 1 while the scope list is indexed from 0: scope 1 reads
       // getScope(0).
       IScopeBatchScope scopebatchScope = scopeBatch.getScopes().getScope(scope - 1);
       // Dynamic recipient batches take values from the recipient rows of the scope; other batches
       // take them from document profile values.
       if(scopeBatch.getIsDynamicRecipientsScopeBatch())
       {


           // One row per recipient; values of the same field from several rows are joined below.
           IDynamicRecipientProfileValuesSet profileValuesSet = scopebatchScope.getDynamicRecipientProfileValuesSet();
           for(int k=0; k<profileValuesSet.size(); ++k)
           {
               IDynamicRecipientProfileValues profileValues = profileValuesSet.getDynamicRecipientProfileValues(k);
               //Go through profileValues and build result with the name of corresponding personalization fields for that
               //document

               IPublicationDynaRecipientProfileValueMappings mappings = publication.getDynamicRecipientsProfileValueMappings();
               // Looked up again for each row, with the same mapping for this source document each
               // time.
               IDynamicRecipientPerDocProfileMapping perDocMapping = mappings.getPerDocProfileValueMappings().find(sourceDocumentID);

               // The personalization field names of this document; each yields a name placeholder
               // and, if the row has a value, a value placeholder.
               String[] reportFields = perDocMapping.getDocPersonalizationFields();

               for(int m = 0; m< reportFields.length; ++m)
               {

                   // Column index in the recipient provider row that holds this field's value.
                   int index = perDocMapping.getProviderColumnIndex(reportFields[m]);
                   // Name placeholder maps to the field name with enclosing braces removed, for
                   // example "{Region}" becomes "Region".
                   String name_placeholder = reportFields[m]+PlaceholderHelper.PlaceholderConstants.PERSONALIZATION_NAME_PLACEHOLDER_SUFFIX;
                   result.put(name_placeholder, cleanVariableName(reportFields[m]));
                   // A null value adds nothing for this row, so a field with no values in any row
                   // gets no value placeholder at all.
                   Object value = profileValues.findObject(index);

                   if(value != null)
                   {
                       String value_placeholder = reportFields[m]+PlaceholderHelper.PlaceholderConstants.PERSONALIZATION_VALUE_PLACEHOLDER_SUFFIX;

                       // Values accumulate across rows in row order: rows with "East" then "West"
                       // give "East-West".
                       String othervalues = result.get(value_placeholder);
                       if(othervalues != null)
                       {
                           //If this value already existed in the hashmap,
                           //we append the next value to the previous ones.
                           result.put(value_placeholder, othervalues+'-'+value.toString());
                       }
                       else
                       {
                           //the value is not set yet in the map, simply set it to current value.
                           result.put(value_placeholder, value.toString());
                       }
                   }
               }


           }
       }
       else
       {
           // Non-dynamic batches use the document's profile target: names come from its variable
           // mappings, values from the scope's profile values.
           IPublicationDocumentProfileTargets targets = publication.getPublicationDocumentProfileTargets();


           // Looked up by source document ID; the same target supplies the variable mappings
           // below.
           IPublicationDocumentProfileTarget docTarget =  targets.getDocumentProfileTarget(sourceDocumentID);


           IPublicationDocumentVariableMappings varMappings = docTarget.getVariableMappings();

           // Null mappings and mappings without a variable name are skipped.
           Iterator<IPublicationDocumentVariableMapping> iter = varMappings.iterator();
           while(iter.hasNext())
           {
               IPublicationDocumentVariableMapping mapping = iter.next();
               if(mapping != null)
               {
                   String variableName = mapping.getVariableName();
                   if(variableName!=null)
                   {
                       String name_placeholder = variableName+PlaceholderHelper.PlaceholderConstants.PERSONALIZATION_NAME_PLACEHOLDER_SUFFIX;
                       // Same name rule as the dynamic branch: the braces are stripped from the
                       // stored value while the key keeps the raw name.
                       result.put(name_placeholder, cleanVariableName(variableName));
                   }
               }
           }
           // now fill in the other side of the hashmap (report fields tag name -> personalization values)
           // for each report field, we may have several values.
           IScopeProfileValues profileValues = scopebatchScope.getDocumentProfileValues(sourceDocumentID);
           // Values come from the scope for this source document; each profile value yields one
           // value placeholder.
           for(int k=0; k<profileValues.size(); ++k)
           {
               IScopeProfileValue pValue = profileValues.getProfileValue(k);
               // The profile variable is used as is for the key, so it must match the raw variable
               // or field name for name and value placeholders to pair up.
               String reportField = pValue.getProfileVariable();
               IProfileValueItems profileValueItems = pValue.getProfileValueData();
               // Merge all personalization values into a dash-separated string
               Iterator it =  profileValueItems.iterator();
               // Items are joined with '-' without a leading dash: items "A", "B", "C" give
               // "A-B-C", and a value with no items gives "".
               StringBuilder scopeProfileValuesBuilder = new StringBuilder();
               boolean first=true;
               while(it.hasNext())
               {
                   if(first)
                   {
                       first = false;
                   }
                   else
                   {
                       scopeProfileValuesBuilder.append('-');
                   }
                   IProfileValueItem profileValueItem = (IProfileValueItem) it.next();
                   scopeProfileValuesBuilder.append(profileValueItem.getValueItemValue());
               }
               String value_placeholder = reportField+PlaceholderHelper.PlaceholderConstants.PERSONALIZATION_VALUE_PLACEHOLDER_SUFFIX;
               // A second profile value for the same variable replaces the first rather than being
               // appended.
               result.put(value_placeholder, scopeProfileValuesBuilder.toString());

           }
       }

       // The caller caches this map per source document and attaches it to every artifact entry of
       // that document.
       return result;
   }

   /**
    * This removes the curly brackets in a variable name that was given to us in the form {VariableName}
    * @param name : the variable name from the report template, possibly with enclosing curly brackets
    * @return the same string, without the curly brackets.
    */

   private static String cleanVariableName(String name)
   {

       // The two ends are checked independently: "{Region}" and "{Region" and "Region}" all give
       // "Region", while "{}" gives "". The name must not be null.
       int start_offset =0;
       int end_offset=0;
       if(name.startsWith("{"))
       {
           start_offset++;
       }
       if(name.endsWith("}"))
       {
           end_offset++;
       }

       // Example: "{Region}" has length 8, offsets 1 and 1, so substring(1, 7) returns "Region".
       return name.substring(start_offset, name.length()-end_offset);
   }

   /**
    * Orders entries by ascending documentID; the sort is stable, so locale entries of one document
    * keep their relative order.
    */
   private static class DocInfoIDComparator implements Comparator<ScopeBatchDocumentInfo>
   {
       public int compare(ScopeBatchDocumentInfo docInfo1, ScopeBatchDocumentInfo docInfo2)
       {
           // The sign of the difference gives the order: IDs 10 and 25 give -15, so 10 sorts
           // first.
           return docInfo1.documentID - docInfo2.documentID;
       }
   }

   /**
    * Builds the send order in two passes: regular entries grouped by first source document in
    * publication order, then, if a post-process handler exists, entries grouped by format in
    * handler order. Only entries placed by one of these passes are returned.
    */
   protected static List<ScopeBatchDocumentInfo> sortDocumentInfo(IPublication publication, List<ScopeBatchDocumentInfo> documents) throws SDKException
   {
       // Starts empty and receives groups only; entries are never copied in one by one from the
       // input list.
       List<ScopeBatchDocumentInfo> orderedDocSendInfos = new ArrayList<ScopeBatchDocumentInfo>();

       //Sort documents and artifacts by publication layout

       //get publication source documents ids
       Collection pubSrcDocList = publication.getDocuments();
       Iterator pubSrcDocIter  = pubSrcDocList.iterator();
       // group the non-plugin doc infos by their first source document

       int nDistributeDocs = documents.size();
       // Groups regular entries by the first source document of their info object; the cast below
       // requires every entry's infoObject to implement IPublicationInfo.
       Map<Integer, List<ScopeBatchDocumentInfo>> sourceDocToDocInfosMap = new HashMap<Integer, List<ScopeBatchDocumentInfo>>();

       for  (int iDoc = 0; iDoc < nDistributeDocs; ++iDoc)
       {
           ScopeBatchDocumentInfo docSendInfo = documents.get(iDoc);
           IPublicationInfo artifactInfo = (IPublicationInfo)docSendInfo.infoObject;
           // Plugin artifacts are left to the second pass.
           if (!artifactInfo.isPluginArtifact())
           {
               Collection artifactSrcDocIDs = artifactInfo.getSourceDocuments();
               Iterator artifactSrcDocIter = artifactSrcDocIDs.iterator();
               // Entries whose info object has no source documents go into no group and so are not
               // returned by this pass.
               if (artifactSrcDocIter.hasNext()) // if there are no source docs, don't place this artifact's docInfo anywhere
               {
                   Integer artifactSrcDocID = (Integer) artifactSrcDocIter.next();
                   List<ScopeBatchDocumentInfo> docInfoList = sourceDocToDocInfosMap.get(artifactSrcDocID);

                   if( docInfoList == null)
                   {
                       docInfoList = new LinkedList<ScopeBatchDocumentInfo>();
                       sourceDocToDocInfosMap.put(artifactSrcDocID, docInfoList);
                   }

                   // LinkedList keeps insertion order until the group is sorted by ID.
                   docInfoList.add(docSendInfo);
               }
           }
       }

       //Sort documents by publication layout order
       while(pubSrcDocIter.hasNext())
       {
           // Walks the publication's source documents in their stored order. Example: publication
           // order [57, 42] puts all entries of report 57 before those of report 42.
           Integer pubSrcID = (Integer) pubSrcDocIter.next();
           if(pubSrcID != null)
           {
               List<ScopeBatchDocumentInfo> docInfos = sourceDocToDocInfosMap.get(pubSrcID);
               if(docInfos != null)
               {
                   // Within one source document, entries are ordered by document ID.
                   Collections.sort(docInfos, new DocInfoIDComparator());
                   orderedDocSendInfos.addAll(docInfos);
               }
            }
        }

       //Then append the documents grouped by the post-process event handler plugins, in handler order
       IPublicationEventHandlers eventhandlers = publication.getPublicationEventHandlers();

       //The format of artifact is the name of the generator.
       if(eventhandlers != null)
       {

           //Loop through the plugins to find the post-processors
           IPublicationEventHandler eventHandler = eventhandlers.getPublicationEventHandler(CePropertyID.SI_ON_POST_PROCESS_PERSONALIZED_DOCS);

           // Only handlers registered for SI_ON_POST_PROCESS_PERSONALIZED_DOCS take part; without
           // one, plugin artifact entries are not returned.
           if(eventHandler != null)
           {
               // Every entry, plugin and regular alike, is grouped by its info object's format,
               // because the format of a plugin artifact is matched against a handler's plugin
               // class name.
               Map<String, List<ScopeBatchDocumentInfo>> formatToDocInfosMap = new HashMap<String, List<ScopeBatchDocumentInfo>>();
               for  (int iDoc = 0; iDoc < nDistributeDocs; ++iDoc)
               {
                   ScopeBatchDocumentInfo docInfo = documents.get(iDoc);
                   IPublicationInfo artifactInfo = (IPublicationInfo)docInfo.infoObject;

                   // Format strings are compared case-sensitively as map keys.
                   String format =artifactInfo.getFormat();

                   List<ScopeBatchDocumentInfo> docInfoList = formatToDocInfosMap.get(format);
                   if(docInfoList == null)
                   {
                       docInfoList = new LinkedList<ScopeBatchDocumentInfo>();
                       formatToDocInfosMap.put(format, docInfoList);
                   }

                   docInfoList.add(docInfo);
               }

               // Groups are appended in handler order. Example: handlers P1 then P2 put all
               // entries with format P1 before those with format P2.
               for (int i = 0; i < eventHandler.size(); i++)
               {

                   IPublicationEventHandlerInfo eventHandlerInfo = (IPublicationEventHandlerInfo)eventHandler.get(i);
                   String pluginClassName = eventHandlerInfo.getPluginClassName();
                   //Grab all of the artifacts that match the pluginID
                   if(pluginClassName!=null && pluginClassName.length() > 0)
                   {
                       // A handler with an empty or null class name, or one that matches no
                       // format, adds nothing.
                       List<ScopeBatchDocumentInfo> docInfos = formatToDocInfosMap.get(pluginClassName);
                       if(docInfos != null)
                       {
                           orderedDocSendInfos.addAll(docInfos);
                       }
                   }
               }
           }
       }
       // Returns a new list; the input list is left unchanged.
       return orderedDocSendInfos;
   }

   /**
    * Builds a list of quoted scope texts, one per source document, looked up in m_scopeInformation
    * by source document ID. Example: sources 42 (stored "East") and 57 (no entry) give
    * "['East','']". A non-IPublicationInfo object or one without source documents gives "".
    */
   private String calculatePluginScopeInformation(IInfoObject pluginInfoObject) throws SDKException
   {
       // Is this a plugin artifact ?
       if (!(pluginInfoObject instanceof IPublicationInfo))
       {
           LOG.warn("An artifact that does not implement IPublicationInfo was passed to calculatePluginScopeInformation.");
           return "";
       }

       IPublicationInfo pluginArtifact = (IPublicationInfo)pluginInfoObject;

       // No source documents means no brackets at all, just the empty string.
       if (pluginArtifact.getSourceDocuments().size() == 0)
       {
           return "";
       }

       // StringBuffer collects the bracketed, comma-separated list.
       StringBuffer result = new StringBuffer();
       result.append("[");

       // Commas are written before every element except the first.
       Boolean isFirst = true;
       Iterator iter = pluginArtifact.getSourceDocuments().iterator();
       while (iter.hasNext())
       {

           Integer sourceDocumentID = (Integer)iter.next();

           if (!isFirst)
           {
               result.append(",");
           }
           isFirst = false;

           result.append("'");
           // Only entries stored before this call are found, so the result depends on the order in
           // which initialization indexed the objects; a missing entry yields empty quotes.
           String scopeInformation = m_scopeInformation.get(sourceDocumentID);
           if (scopeInformation != null)
           {
               result.append(scopeInformation);
           }
           result.append("'");
       }

       result.append("]");

       // Stored per plugin artifact ID and returned by getDocuments as the scopeInfo of its
       // entries.
       return result.toString();
   }
}
