package com.torvevia.publisher.distribution;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.PerformanceLoggingTimer;
import com.torvevia.publisher.common.ScopeBatchDocuments;
import com.torvevia.publisher.common.Utilities;
import com.torvevia.publisher.common.adaptableinfostore.InfoStoreAdaptor;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.PublicationLogger;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.mhtml.MHTMLUtility;
import com.torvevia.publisher.processing.AuditDetailHelper;
import com.torvevia.publisher.processing.CommitHelper;
import com.torvevia.publisher.processing.IRedistributionHelper;
import com.torvevia.publisher.processing.JobHelper;
import com.torvevia.publisher.document.DistributionUserInfo;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerInfo;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerParams;
import com.torvevia.sdk.plugin.desktop.publication.IPublishablePluginOptions;
import com.torvevia.sdk.plugin.desktop.publication.internal.PublishablePluginOptions;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatchDistributionDestinationState;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatchDistributionPluginState;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatchDistributionScopeState;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IDestination;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPlugin;
import com.crystaldecisions.sdk.occa.infostore.IDestinations;
import com.crystaldecisions.sdk.occa.infostore.IFiles;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.IRemoteFile;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.security.ISecCacheControllerAdmin;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopePrincipals;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.destination.common.IDestinationOutputByDocs;
import com.crystaldecisions.sdk.plugin.destination.common.IDestinationOutputPerDoc;
import com.crystaldecisions.sdk.plugin.destination.common.IDestinationScheduleOptions;
import com.crystaldecisions.sdk.plugin.destination.diskunmanaged.IDiskUnmanagedOptions;
import com.crystaldecisions.sdk.plugin.destination.ftp.IFTPOptions;
import com.crystaldecisions.sdk.plugin.destination.internal.DestinationFiles;
import com.crystaldecisions.sdk.plugin.destination.managed.IManagedOptions;
import com.crystaldecisions.sdk.plugin.destination.managed.IOptionsByDocs;
import com.crystaldecisions.sdk.plugin.destination.managed.IOptionsPerDoc;
import com.crystaldecisions.sdk.plugin.destination.smtp.IAttachment;
import com.crystaldecisions.sdk.plugin.destination.smtp.IAttachments;
import com.crystaldecisions.sdk.plugin.destination.smtp.ISMTPOptions;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The purpose of this class is to start the distribution.
 *
 */
public class DistributionHelper
{
   private static ILogger LOG = LoggerManager.getLogger(DistributionHelper.class);

   /**
    * Created once per class load and shared by every upload of message files.
    */
   private static final String TEMP_DIR = Utilities.createTemporaryDirectory();
   private static final String MHTML_FILE_PREFIX = "pub_distribution_0it6b_MHTML_";
   private static final String MHTML_FILE_EXTENSION = ".mhtml";
   
   private IInfoStore m_infoStore = null;
   private IInternalInfoStore m_internalInfoStore = null;
   private IInfoStore m_serverInfoStore = null;
   private ISecuritySession m_session = null;
   private IPublication m_publication = null;
   private IScopeBatch m_scopeBatch = null;
   private CommitHelper m_commitHelper = null;
   private IRedistributionHelper m_redistributionHelper = null;
   private ILogger m_adminLog = null;

    /**
     * Constructor.
     *
     * @param sSession the ISecuritySession to use
     * @param infoStore the infostore that is at the same login level as the
     *                   scheduling user.
     * @param internalInfoStore The IInternalInfoStore instance.
     * @param serverInfoStore the infostore used to make object at the server 
     *                        level of privileges.
     * @param publication the IPublication where we are getting our information
     * @param scopeBatch the IScopeBatch we use to get that information
     * @param commitHelper the CommitHelper
     * @param redistributionHelper the redistribution helper
     * @param adminLog the admin logger
     */
    public DistributionHelper(ISecuritySession sSession, IInfoStore infoStore,
                              IInternalInfoStore internalInfoStore,
                              IInfoStore serverInfoStore,
                              IPublication publication, IScopeBatch scopeBatch,
                              CommitHelper commitHelper, 
                              IRedistributionHelper redistributionHelper, 
                              ILogger adminLog)
    {
        m_session = sSession;
        m_infoStore = infoStore;
        m_internalInfoStore = internalInfoStore;
        m_serverInfoStore = serverInfoStore;
        m_publication = publication;
        m_scopeBatch = scopeBatch;
        m_commitHelper = commitHelper;
        m_redistributionHelper = redistributionHelper;
        m_adminLog = adminLog;
    }

    /**
     * Executes the distribution phase of taking the contents from a
     * ScopeBatchData and using that information to define all the
     * documents we need to send for the ScopeBatch, and then create the
     * destinations for the scheduling user.
     *
     * @return true if the distribution was successful, otherwise false.
     * @throws SDKException if there are problems talking to the BO server
     * @throws PublishingException if there are unexpected logical problems that
     *                             cause the distribution writer to not continue.
     */
    public boolean distributeScopeBatch() throws SDKException, 
                                                 PublishingException
    {
        // status 3: completed
        if ( m_scopeBatch.getPublicationServiceState().getDistributionStatus() == 3 )
        {
            if ( LOG.isInfoEnabled() )
            {
                LOG.info("Distribution was previously successful for " +
                                "ScopeBatch [" + m_scopeBatch.getID() + 
                                "].  It will not be rerun");
            }
            if ( m_adminLog != null && m_adminLog.isInfoEnabled() )
            {
                m_adminLog.info(new LogContext(LogResourceCode.DistributionCodes.PREVIOUSLY_SUCCESSFUL, new Object[]{Integer.valueOf(m_scopeBatch.getID())}));
            }
            //succesfully done ------------------------------------------
            return true;
        }
        
        // status 1: started
        m_scopeBatch.getPublicationServiceState().setDistributionStatus(1);
        
        // Any false return leaves the status at failed so the next run retries; exceptions leave
        // it at started.
        if ( ! doDistribution() )
        {
            // status 2: failed
            m_scopeBatch.getPublicationServiceState().setDistributionStatus(2);
            return false;
        }
        
        // success --------------------------------------------------------
        m_scopeBatch.getPublicationServiceState().setDistributionStatus(3);
        return true;
    }
    
    private boolean doDistribution() throws SDKException, PublishingException
    {
        // get the distribution phase in order to restart from where the job failed
        int scopeBatchPhase = m_scopeBatch.getDistributionState().getPhase();
        
        // ignore rerun only if distribution was completed (phase 4)
        if ( scopeBatchPhase == 4 ) {
            if ( LOG.isInfoEnabled() )
            {
                LOG.info("Distribution was previously successful for " +
                                "ScopeBatch [" + m_scopeBatch.getID() + 
                                "].  It will not be rerun");
            }
            if ( m_adminLog != null && m_adminLog.isInfoEnabled() )
            {
                m_adminLog.info(new LogContext(LogResourceCode.DistributionCodes.PREVIOUSLY_SUCCESSFUL, new Object[]{Integer.valueOf(m_scopeBatch.getID())}));
            }
            //succesfully done ------------------------------------------
            return true;
        }
        
        
        // Phases below 2 rebuild every destination; phases 2 and 3 skip straight to the completion
        // actions below.
        if ( scopeBatchPhase < 2 ) {
            DistributionScopeBatchDocuments scopeBatchDocuments = null;
            try
            {
                scopeBatchDocuments = new DistributionScopeBatchDocuments(
                                                            new InfoStoreAdaptor(m_infoStore, m_serverInfoStore),
                                                            m_publication, 
                                                            m_scopeBatch,
                                                            m_adminLog);
            }
            catch(Exception e)
            {
                if ( LOG.isErrorEnabled() )
                {
                    LOG.error("Could not retrieve documents for ScopeBatch [" +
                                    m_scopeBatch.getID() + "] ", e);
                }
                if ( m_adminLog != null && m_adminLog.isErrorEnabled() )
                {
                    m_adminLog.error(new LogContext(LogResourceCode.DistributionCodes.NO_DOCUMENTS_TO_DISTRIBUTE, new Object[]{Integer.valueOf(m_scopeBatch.getID())}), e);
                }
                
                // ERROR-----------------------------------------------------------
                return false;  // not much we can do here. if we can't get the
                               // documents, we can't do anything else
            }

            if ( !scopeBatchDocuments.hasDocumentsToDistribute() )
            {
                if ( LOG.isWarnEnabled() )
                {
                    LOG.warn("no distribution documents");
                }
                if ( m_adminLog != null && m_adminLog.isWarnEnabled() )
                {
                    m_adminLog.warn(new LogContext(LogResourceCode.DistributionCodes.NO_DOCUMENTS_TO_DISTRIBUTE, new Object[]{Integer.valueOf(m_scopeBatch.getID())}), null);
                }
            }

            /* before we do anything, remove any pre-existing
                * destinations so the distribution restarts from the beginning.
                */
            JobHelper.removeDestinations(m_scopeBatch);

            // delivery rule option 1: deliver all or nothing
            boolean isDeliverAllOrNothing = m_publication.getDeliveryRuleOptions() == 1;

            //get all the destinations of the publication
            IDestinations publicationDestions = m_publication.getSchedulingInfo().getDestinations();

            //Collect all BOE users and email address info if the Scope Batch has pre-defined recipients
            IScopeBatchScopes scopes = m_scopeBatch.getScopes();
            Map<Integer, DistributionUserInfo> scopeBatchBOEUsers = null;
            if(! m_scopeBatch.getIsDynamicRecipientsScopeBatch())
            {
                scopeBatchBOEUsers = getBOEPrincipalsInfo(m_infoStore, 
                                                          m_scopeBatch,
                                                          m_redistributionHelper,
                                                          m_adminLog);
            }

            // create destinations will need to check this right, so get submitter.
            Integer submitterID = null;
            try
            {
                submitterID = (Integer) m_publication.
                                getSchedulingInfo().properties().
                                getProperty( PropertyIDs.SI_SUBMITTERID ).
                                getValue();
            }
            catch(Throwable t)
            {
                // defaults to null
            }
            if ( submitterID == null )
            {
                if ( LOG.isErrorEnabled() )
                {
                    LOG.error("Unable to determine publication submitter ID in "+
                          "publication '" + m_publication.getTitle() +
                          "' (ID: " + m_publication.getID() + ").  " +
                          "Distribution cannot continue! Did you properly " +
                          "configure your publication?");
                }
                if ( m_adminLog.isErrorEnabled() )
                {
                     m_adminLog.error(new LogContext(LogResourceCode.CommonCodes.MISSING_SUBMITTER_ID, new Object[]{m_publication.getTitle(),
                                                                              Integer.valueOf(m_publication.getID())}));
                }

                //ERROR----------------------------------------------------------------------
                return false;
            }


            /* Cache right 62 for the submitter on every recipient in one batch;
           * the batch is rolled back if it could not be committed.
           */
            if(scopeBatchBOEUsers != null)
            {
                ISecCacheControllerAdmin secCacheControllerAdmin = 
                    m_session.getSecCacheAdminEx();
                // The rights are cached in one batch; if any cacheRight or the commit throws,
                // commitedBatchSuccessfully stays false and the finally block rolls the batch back
                // before the exception propagates.
                secCacheControllerAdmin.batch();
                boolean commitedBatchSuccessfully = false;
                try
                {
                    Iterator<Integer> recipientIDsItr = scopeBatchBOEUsers.keySet().iterator();
                    while(recipientIDsItr.hasNext())
                    {                    
                        Integer recipientID = recipientIDsItr.next();
                        secCacheControllerAdmin.cacheRight(62,
                                                           null, submitterID, recipientID);
                    }
                    secCacheControllerAdmin.commit();
                    commitedBatchSuccessfully = true;
                }
                finally
                {
                    if(!commitedBatchSuccessfully)
                    {
                        secCacheControllerAdmin.rollback();
                    }
                }
            }


            // keeps track of the state of every sub-destination created in this run
            final Map<DestinationStateKey, IScopeBatchDistributionDestinationState>
                    destinationStateMap = new HashMap<DestinationStateKey, IScopeBatchDistributionDestinationState>();

            // placeholder values shared by all destinations of this scope batch
            final PlaceholderHelper placeHolders =
                new PlaceholderHelper(m_session, m_infoStore, m_adminLog);


            // Determine once whether the SMTP message body contains placeholders.  If it does
            // not, the message can be uploaded once and shared by the SMTP destinations.
            final boolean smtpMessageContainsPlaceholders =
                smtpMessageContainsPlaceholders(m_infoStore, publicationDestions);

            // This is a set of records of which user/document pairs have
            // been delivered to an inbox.  If an individual user/document pair was already
            // delivered to an inbox, it is not delivered again.
            final Set<InboxDestinationRecord> inboxDestinationRecords = new HashSet<InboxDestinationRecord>();

            final DistributionJobRunner jobRunner 
                = new DistributionJobRunner( m_infoStore, 
                                             m_internalInfoStore, 
                                             m_serverInfoStore,
                                             m_adminLog, 
                                             m_publication, 
                                             m_scopeBatch,
                                             submitterID,
                                             destinationStateMap );

            // for each scope in turn, build the recipient list, and for all the
            // documents within scope, create the destinations along with the
            // output files.
            for ( int i = 1 ; i <= scopes.size(); i++ )
            {
                IScopeBatchDistributionScopeState 
                    scopeState = m_scopeBatch
                                  .getDistributionState()
                                  .getScopeState( i );
                // if the state is completed (3), just move on, we've done all of
                // these destinations
                if ( scopeState.getStatus() == 3 )
                {
                    continue;
                }

                // otherwise we start working again (1: started)
                scopeState.setStatus( 1 );

                // Scope states are numbered from 1 while the scopes collection is indexed from 0.
                IScopeBatchScope scopeBatchScope = scopes.getScope(i - 1);
                if(m_redistributionHelper.isRedistributionJob() 
                   && !m_redistributionHelper.checkRerunScope(scopeBatchScope))
                {
                    //Not in redistribution scope. so not deliver it.
                    continue;
                }

                List<DistributionUserInfo> scopeUserInfos = getScopeUserInfos(scopeBatchScope,
                                                                   scopeBatchBOEUsers,
                                                                   m_redistributionHelper);

                // for the per-scope delivery rule, we need to check this per
                // batch of scope documents, for each scope.
                if ( scopeBatchDocuments.checkDeliveryRule( i, m_scopeBatch.getID(),
                            isDeliverAllOrNothing, m_adminLog, scopeUserInfos) )
                {
                    for ( int j=0; j < publicationDestions.size(); j++ )
                    {
                        IScopeBatchDistributionDestinationState 
                            destinationState = scopeState.getDestinationState( j );
                        // if this destination has already succeeded, next!
                        if ( destinationState.getStatus() == 3 )
                        {
                            continue;
                        }

                        // otherwise, set this to "started"
                        destinationState.setStatus( 1 );

                        //clear placeholders so the placeholders from previous scopebatch do not interfere
                        placeHolders.clearPlaceholders();

                        //Need to do this within the loop to ensure that Placeholder values are always valid.
                        placeHolders.updatePublicationPlaceholders(m_publication);

                        final IDestination destination = 
                          (IDestination) publicationDestions.get( j );

                        // Refresh the ScopeBatchDocuments for this scope and destination
                        List<ScopeBatchDocuments.ScopeBatchDocumentInfo>
                                documents = scopeBatchDocuments.getDocuments( m_publication,
                                         m_scopeBatch, i, destination, m_adminLog );

                        placeHolders.setCommonPersonalizationValueMap(documents);

                        final DestinationContext destinationContext =
                          new DestinationContext( 
                            m_infoStore, 
                            m_publication, 
                            m_scopeBatch, 
                            i, // scopeID
                            documents, // the document info
                            scopeUserInfos, // the recipients
                            m_redistributionHelper, 
                            placeHolders, // prepared placeholders
                            m_adminLog,
                            destinationState,
                            destinationStateMap, 
                            smtpMessageContainsPlaceholders,
                            inboxDestinationRecords,
                            jobRunner);

                        try
                        {
                            // Any exception here ends the whole distribution with failure; the
                            // later destinations and scopes are not attempted.
                            createDestination( destination, destinationContext );
                        }
                        catch(Exception e)
                        {
                            if ( LOG.isErrorEnabled() )
                            {
                                LOG.error( "Could not create destination ["+j+"] " +
                                            "for scope ["+i+"] in ScopeBatch [" +
                                            m_scopeBatch.getID() + "]", e );
                            }
                            if ( m_adminLog.isErrorEnabled() )
                            {
                                String destinationName = destination != null? destination.getName(): null;
                                StringBuilder recipients = new StringBuilder();
                                for(DistributionUserInfo userInfo : destinationContext.scopeUsers) 
                                {
                                    if(recipients.length() > 0) recipients.append(", ");
                                    recipients.append(userInfo.getUserName());
                                }
                                m_adminLog.error(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_FAILED, 
                                                                new Object[]{destinationName, recipients.toString(), Integer.valueOf(destinationContext.scopeID), e}), e);
                            }

                            //ERROR---------------------------------------------------------------------------------------------
                            return false;
                        }
              
                      } // ends for ( int j = 0; j < publicationDestions.size(); j++ )
                    }//if pass delivery rule
              } // ends for ( int i = 1; i <= scopes.size(); i++ )

            // run the distribution jobs that are still pending
                boolean areDistributionJobsSuccessful = jobRunner.runRemainingJobs();
            if ( ! areDistributionJobsSuccessful )
            {
              //ERROR----------------------------------------------------------------------
              return false;
            }

            if ( scopeBatchPhase < 3 )
            {
                // now that all the jobs have run, do not do any right setting 
                // if we're redistributing, and don't continue if there was an exception.
                if ( ! m_redistributionHelper.isRedistributionJob() )
                {
                    try
                    {
                        scopeBatchDocuments.doRightsSetting( m_serverInfoStore,
                                                         m_scopeBatch, m_adminLog );
                    }
                    catch(SDKException sdkExp)
                    {
                        //ERROR
                        return false;
                    }
                }
            
                // Phase 3 is recorded only after rights were set, so a failure above leaves the
                // phase lower and the rights step is retried.
                m_scopeBatch.getDistributionState().setPhase(3);
            }
        }

        // if the distribution post distribution plugins complete,
        // then we will set the distribution phase to "DONE" (4).
        if(scopeBatchPhase < 4)
        {
            // run the optional distribution complete plugins
            try
            {
                doDistributionCompleteActions();
            }
            catch(Exception e)
            {
                if ( LOG.isErrorEnabled() )
                {
                    LOG.error("Could not complete post-Distribution event handlers in " +
                                    "ScopeBatch [" + m_scopeBatch.getID() + "]: " +
                                    e.getMessage());
                }
                if ( m_adminLog.isErrorEnabled() )
                {
                    m_adminLog.error(new LogContext(LogResourceCode.DistributionCodes.POST_DISTRIBUTION_EVENTS_FAILED, new Object[]{Integer.valueOf(m_scopeBatch.getID())}));
                }
                // ERROR--------------------------------------------------------------------
                return false;
            }
            // Phase 4 marks distribution done; doDistribution returns at once on the next run.
            m_scopeBatch.getDistributionState().setPhase(4);
        }

        //SUCESS----------------------------------------------------------------------
        return true;
        
    }
    
    /**
     * This method creates the IDestination that's required for the
     * given destination type, per user or for all users of the scope.
     * 
     * @param destination the publication destination
     * @param context the DestinationContext for this scope and destination
     * @throws SDKException
     * @throws PublishingException
     * @throws IOException -if a problem occurred while uploading the
     *                      SMTP message file.
     */
    private void createDestination( IDestination destination, 
                                    final DestinationContext context )
    throws SDKException, PublishingException, IOException 
    {
        final IDestinationPlugin destinationPlugin = getDestinationPlugin( context.infoStore, 
                                                                           destination.getName() );

        IProperties destProps = destination.properties().getProperties(
            PropertyIDs.SI_DEST_SCHEDULEOPTIONS );

        PropertyBag destPluginProps = (PropertyBag) destinationPlugin.properties().getProperties(
            PropertyIDs.SI_DEST_SCHEDULEOPTIONS, true );

        if(destProps != null) 
        {
           destPluginProps.putAllWithoutEncryption(destProps);
        }

        // The loop below modifies the destination options, so we need to create a copy of the
        // properties and place it back after each run as the base for the next one.
        final PropertyBag backupProps = destPluginProps.copy();

        // Get destination options, then try to set up distribution.
        IDestinationScheduleOptions options
            = (IDestinationScheduleOptions) destinationPlugin.getScheduleOptions();
      
        // Warn the admin if an SMTP destination has no-one
        // in either the To or CC lines of the e-mail.
        if ( "CrystalEnterprise.Smtp".equals( destination.getName() ) )
        {
           ISMTPOptions smtpOptions = (ISMTPOptions) options;
          
           // get all the addresses, skip empties
           List recipientAddresses = new LinkedList();
           recipientAddresses.addAll(smtpOptions.getToAddresses());
           recipientAddresses.addAll(smtpOptions.getCCAddresses());

           // check whether all addresses are empty
           boolean allEmpty = true;
           for(Object recipientAddress : recipientAddresses)
           {
              if(recipientAddress.toString().trim().length() > 0)
              {
                 allEmpty = false;
              }
           }

           // all empty!  log this issue to the admin log and continue with distribution
           if ( allEmpty )
           {
              if ( m_adminLog.isWarnEnabled() )
              {
                  m_adminLog.warn( new LogContext( LogResourceCode.DistributionCodes.NO_ADDRESSES_IN_SMTP_OPTIONS,
                                                    new Object[]{} ) );
              }

              if(LOG.isWarnEnabled())
              {
                  LOG.warn("SMTP options contain no To or CC addresses.");
              }
           }

        }
      
        // make sure there are actually some documents to deliver to
        // this destination for this scope.  If not, stop doing anything
        // here
        if ( context.documents.size() == 0 )
        {
            if ( context.adminLog != null &&
                    context.adminLog.isWarnEnabled() )
            {
                context.adminLog.warn( 
                    new LogContext( LogResourceCode.DistributionCodes.NO_DOCUMENTS_TO_DISTRIBUTE_FOR_SCOPE,
                                     new Object[]{ Integer.valueOf(context.scopeBatch.getID()),
                                                   Integer.valueOf(context.scopeID) }));
            }
            return;
        }
      
      // check to see if there is MHTML and if so, we will have to do some
      // work to get that in a stream.
        boolean containsMHTMLDocument = false;
        String sharedSMTPLocation = null;
        containsMHTMLDocument = containsMHTMLDocument( destination, options, context.documents );
        if ( containsMHTMLDocument )
        {
          // download multi-part MHTML document
          // this gets the document out of the framework and sets the
          // placeholder value for the context.
          downloadMHTMLDocument( context.documents, context );

          // When the message body has no placeholders, the message is uploaded
          // to the ScopeBatch once so it does not need to be uploaded for every
          // time the destination is scheduled.
          if(!context.smtpMessageContainsPlaceholders) {
            sharedSMTPLocation = uploadSharedSMTPMessage( destination, options,
                                                          context);
          }
        }
    
        final SMTPContext smtpContext =
          new SMTPContext( containsMHTMLDocument, sharedSMTPLocation );
      
        if(destination.isDeliverPerUser())
        {
            // Create the destination once for every user, each time with
            // a list holding only that user.
            int numUsers = context.scopeUsers.size();
            for(int i = 0; i < numUsers; i++)
            {
                DistributionUserInfo nextUser = context.scopeUsers.get(i);
                List<DistributionUserInfo> nextUsers = new ArrayList<DistributionUserInfo>();
                nextUsers.add(nextUser);
                context.placeHolders.updateUserPlaceholders(nextUser);
                createDestination(destination, destinationPlugin, options, context.documents, 
                                  context, smtpContext, nextUsers);

                // Restores the merged properties after each user, because the call above edited
                // the options in place; the options are then fetched again so the next user starts
                // from the base values.
                destPluginProps.clear();
                destPluginProps.putAllWithoutEncryption(backupProps);
                // Document placeholders set for the previous user must not leak into the next
                // user's names.
                context.placeHolders.clearDocumentPlaceHolders();
                options = (IDestinationScheduleOptions) destinationPlugin.getScheduleOptions();
            }
        }
        else
        {
            //use the owner for the user placeholders.
            context.placeHolders.updateUserPlaceholdersWithOwner();
            createDestination(destination, destinationPlugin, options, context.documents,
                              context, smtpContext, context.scopeUsers);
        }
    }

  
    /**
     * Creates the destination for the given destination type.
     *
     * @param destination the destination we're wanting to output to
     * @param destinationPlugin the destination plugin we're associated with
     * @param options the IDestinationScheduleOptions objects that represent
     *                        the generic stream options.
     * @param documents the list of documents that need to be
     *                        delivered in this scope.
     * @param context the DestinationContext that holds all the information we
     *                need to perform the distribution for this destination.
     * @param smtpContext the SMTPContext that holds onto the shared SMTP
     *                    message location, if any.
     * @param users the list of users we need to deliver to (personalization
     *              aside)
     */
    private void createDestination( IDestination destination, 
                                    IDestinationPlugin destinationPlugin,
                                    IDestinationScheduleOptions options, 
                                    List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents,
                                    final DestinationContext context, 
                                    final SMTPContext smtpContext, 
                                    List<DistributionUserInfo> users )
    throws SDKException, PublishingException, IOException
    {
        String destinationName = destination.getName();
      
        // go to functions directly based on the type of destination we're
        // dealing with.
        if(destinationName.equals("CrystalEnterprise.DiskUnmanaged"))
        {
            createDiskUnmanagedDestination(destinationPlugin, options, 
                                           documents, context, users);
        }
        else if (destinationName.equals("CrystalEnterprise.Managed"))
        {
            createManagedDestination(destinationPlugin, options, 
                                     documents, context, users);
        }
        else if(destinationName.equals("CrystalEnterprise.Ftp"))
        {
            createFtpDestination(destinationPlugin, options, 
                                 documents, context, users);
        }
        else if(destinationName.equals("CrystalEnterprise.Smtp"))
        {
            createSmtpDestination(destinationPlugin, options, 
                                  documents, context, smtpContext, users);
        }
        else
        {
            if( LOG.isErrorEnabled() )
            {
                LOG.error( "Unknown Destination Type for ScopeBatch [" +
                                context.scopeBatch.getID() + "], scope [" +
                                context.scopeID + "]" );
            }
            if ( context.adminLog != null &&
                    context.adminLog.isErrorEnabled() )
            {
                context.adminLog.error( new LogContext( LogResourceCode.DistributionCodes.INVALID_DESTINATION_TYPE,
                                                         new Object[]{ destinationName }));
            }
            // No exception is thrown here, so the other destinations can still be processed.
        }
    }

    
    /**
     * This method determines whether the submitter has the right to set
     * destinations on at least one of the recipients.  Recipients that are
     * not enterprise users are accepted without a check.
     *
     * @param users the users to be checked
     * @param adminLog the logger to receive an entry if problems are discovered
     * @return true if the destination can proceed otherwise false
     * @throws SDKException passes up any SDK related exceptions
     */
    private boolean checkSetDestinationRight(
                List<DistributionUserInfo> users,
                ILogger adminLog)
                throws SDKException
    {
       // Starts true and becomes false as soon as one recipient either has the right granted or is
       // not an enterprise user, so one passing recipient lets the whole list through.
       boolean noSetDestinationRightOnAnyRecipient = true;
        
       int submitterID = 
           ((PropertyBag) m_publication.getSchedulingInfo().properties()).
              getInt(PropertyIDs.SI_SUBMITTERID);

        for(DistributionUserInfo userInfo : users)
        {
           int recipientID = userInfo.getEnterpriseUserID();
            // Recipients with no enterprise user ID are not checked and count as passing.
            if( recipientID > 0 )
            {
                // if the right was granted (2), then we are fine.
               int rightResult = m_session.getRightsAdminEx().checkRight(
                               62,
                               null, submitterID, recipientID);

                if ( rightResult == 2)
                {
                    noSetDestinationRightOnAnyRecipient = false;
                }
            }
            else
            {
                noSetDestinationRightOnAnyRecipient = false;
            }
        }

        // An empty user list leaves the flag true, so the destination fails, and nothing is logged
        // since there are no users to list.
        if(noSetDestinationRightOnAnyRecipient)
        {
           for(DistributionUserInfo userInfo : users)
           {
              adminLog.error(new LogContext(LogResourceCode.DistributionCodes.NO_SET_DESTINATION_RIGHT_ON_RECIPIENT,new Object[]{userInfo.getUserName(), Integer.valueOf(userInfo.getEnterpriseUserID())}));
           }
        }
        
        return !noSetDestinationRightOnAnyRecipient;
    }
    

    /**
     * This method is responsible for creating the 
     * DiskUnmanagedDestination, filling it in with the correct information,
     * and then handing it to the job runner.
     *
     * @param destinationPlugin the destination plugin that we are going to be
     *                          populating with data.
     * @param options the IDestinationScheduleOptions which represent an
     *                IDiskUnmanagedOptions interface.
     * @param documents the documents we will be sending with this destination.
     * @param context the DestinationContext which is passed around to all the
     *                destination factory methods.
     * @param users the list of users to send this information to.
     * @throws SDKException throws any SDK related exceptions
     * @throws PublishingException if the items don't match
     */
    private  void createDiskUnmanagedDestination(
                IDestinationPlugin destinationPlugin,
                IDestinationScheduleOptions options,
                List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents,
                DestinationContext context,
                List<DistributionUserInfo> users)
    throws SDKException, PublishingException
    {
        // get all the sub items that have been tried in the destination
        final int nextIndex = context.subDestinationIndex++;
        IScopeBatchDistributionDestinationState subDestinationState
          = context.destinationState.getDestinationState( nextIndex );
        // 3: completed
        if (subDestinationState.getStatus() == 3 )
        {
            return;
        }

        // 2: failed
        if( context.jobRunner.isRebuildingStateMap()
              && subDestinationState.getStatus() == 2 )
        {
            // fail the job silently, so that retryHelpder will retry this destination.
            context.jobRunner.jobFailedToCreate(users);
            return;
        }
      
        // 1: started
        subDestinationState.setStatus( 1 );

        // Otherwise, start the destination and store the sub-state
        final DestinationStateKey nextKey = new DestinationStateKey();
        nextKey.objectID = context.scopeBatch.getID();
    
        // The key index is the destination count plus one, taken before the new destination is
        // added below, so it points at the slot the new destination will occupy.
        nextKey.destinationIndex = context.scopeBatch.getSchedulingInfo().
                                                getDestinations().size() + 1;
        context.destinationStateMap.put( nextKey, subDestinationState );
    
        // if there are no users to set right on,
        // or if the right was not granted, then we should fail the destination
        // and go on to processing another.
        if (!checkSetDestinationRight( users, context.adminLog ))
        {
            subDestinationState.setStatus( 2 );
            context.jobRunner.jobFailedToCreate(users);
            return;
        }
    
        IDiskUnmanagedOptions diskUnmanagedOptions = (IDiskUnmanagedOptions) options;
      
        List inputFiles          = diskUnmanagedOptions.getInputFiles();
        List outputFiles         = diskUnmanagedOptions.getDestinationFiles();
    
    
        final Map<Integer, String> outputFileNamesWithPersonalizationPlaceholders = new HashMap<Integer, String>();
        final IDestinationOutputByDocs<String, DestinationFiles> outputFilesByDocs = diskUnmanagedOptions.getDestinationFilesByDocs();

    
        if(outputFilesByDocs != null)
        {
            for(ScopeBatchDocuments.ScopeBatchDocumentInfo doc : documents)
            {
                DestinationFiles f = outputFilesByDocs.getDoc(doc.sourceDocumentID);
                if((f != null) && (! f.isEmpty()))
                {
                    String name = f.get(0);
                    outputFileNamesWithPersonalizationPlaceholders.put(doc.documentID, name);
                }
            }
        }
      
        setupDestinationFileNames( context, inputFiles, outputFiles, 
                                   outputFileNamesWithPersonalizationPlaceholders, 
                                   documents );

        // Add locally to destination list
        IDestination scopeBatchDestination 
            = context.scopeBatch.getSchedulingInfo().getDestinations().add(
              "CrystalEnterprise.DiskUnmanaged" );
        scopeBatchDestination.setFromPlugin( destinationPlugin );

        //add the extra audit info for Audit details 
        addExtraAuditInfo(scopeBatchDestination, documents, users);

        context.jobRunner.jobsReady( 
          Collections.singleton( context.scopeBatch ) );
    }
  
    /**
     * This method performs the work needed to create the FTP
     * destination and hand it to the job runner.
     *
     * @param destinationPlugin the destination plugin that we are going to be
     *                          populating with data.
     * @param options the IDestinationScheduleOptions which represent an
     *                IFTPOptions interface.
     * @param documents the documents we will be sending with this destination.
     * @param context the DestinationContext which is passed around to all the
     *                destination factory methods.
     * @param users the list of users to send this information to.
     */
    private void createFtpDestination(
                IDestinationPlugin destinationPlugin,
                IDestinationScheduleOptions options,
                List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents,
                DestinationContext context,
                List<DistributionUserInfo> users)
    throws SDKException, PublishingException
    {
        // get all the sub items that have been tried in the destination
        final int nextIndex = context.subDestinationIndex++;
        IScopeBatchDistributionDestinationState subDestinationState
          = context.destinationState.getDestinationState( nextIndex );
        // 3: completed
        if(subDestinationState.getStatus() == 3 )
        {
            return;
        }

        // 2: failed
        if( context.jobRunner.isRebuildingStateMap()
              && subDestinationState.getStatus() == 2 )
        {
            // fail the job silently, so that retryHelpder will retry this destination.
            context.jobRunner.jobFailedToCreate(users);
            return;
        }
      
        // 1: started
        subDestinationState.setStatus( 1 );

        // Otherwise, start the destination and store the sub-state
        final DestinationStateKey nextKey = new DestinationStateKey();
        nextKey.objectID = context.scopeBatch.getID();
        nextKey.destinationIndex =
          context.scopeBatch.getSchedulingInfo().getDestinations().size() + 1;
        context.destinationStateMap.put( nextKey, subDestinationState );
      
        // if there are no users to set right on,
        // or if the right was not granted, then we should fail the destination
        // and go on to processing another.
        if ( !checkSetDestinationRight( users, context.adminLog ) )
        {
            subDestinationState.setStatus( 2 );
            context.jobRunner.jobFailedToCreate(users);
            return;
        }

        IFTPOptions ftpOptions = (IFTPOptions) options;
      
      
        // the input here is always all the documents
        ftpOptions.getInputFiles().clear();
    
        final List inputFiles    = ftpOptions.getInputFiles();
        final List outputFiles   = ftpOptions.getDestinationFiles();
    
        final Map<Integer, String> outputFileNamesWithPersonalizationPlaceholders = new HashMap<Integer, String>();
        final IDestinationOutputByDocs<String, DestinationFiles> outputFilesByDocs = ftpOptions.getDestinationFilesByDocs();
    
        if(outputFilesByDocs != null)
        {
            for(ScopeBatchDocuments.ScopeBatchDocumentInfo doc : documents)
            {
                DestinationFiles f = outputFilesByDocs.getDoc(doc.sourceDocumentID);
                if((f != null) && (! f.isEmpty()))
                {
                    String name = f.get(0);
                    outputFileNamesWithPersonalizationPlaceholders.put(doc.documentID, name);
                }
            }
        }
      
       setupDestinationFileNames( context, inputFiles, outputFiles,
                                  outputFileNamesWithPersonalizationPlaceholders, 
                                  documents );


        // Add locally to destination list
        IDestination scopeBatchDestination 
            = context.scopeBatch.getSchedulingInfo()
                                .getDestinations().add( "CrystalEnterprise.Ftp" );
        scopeBatchDestination.setFromPlugin( destinationPlugin );

        //add the extra audit info for Audit details 
        addExtraAuditInfo(scopeBatchDestination, documents, users);

        context.jobRunner.jobsReady( 
          Collections.singleton( context.scopeBatch ) );
    }
  
    /**
     * This method performs the work of setting up the ManagedOptions object.
     *
     * @param destinationPlugin the destination plugin that we are going to be
     *                          populating with data.
     * @param options the IDestinationScheduleOptions which represent an
     *                IManagedOptions interface.
     * @param documents the documents we will be sending with this destination.
     * @param context the DestinationContext which is passed around to all the
     *                destination factory methods.
     * @param users the list of users to send this information to.
     */
    private void createManagedDestination(
                  IDestinationPlugin destinationPlugin, 
                  IDestinationScheduleOptions options, 
                  List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents,
                  DestinationContext context,
                  List<DistributionUserInfo> users) 
    throws SDKException, PublishingException
    {
        // the managed destination needs a separate destination per document
      
        // get managed-specific stuff.
        IManagedOptions managedOptions = (IManagedOptions) options;
      
        // if this is instance as parent, we're done, move along please.
        if ( managedOptions.isInstanceAsParent() )
        {
            return;
        }
      
        Set<IInfoObject> jobObjects = new HashSet<IInfoObject>();
      
        // be sure we'll have a name stored that will be different from null
        // since we may modify it in the upcoming loop.
        String orgTargetName = managedOptions.getTargetObjectName();
        if( orgTargetName == null || orgTargetName.length() <= 0 )
        {
            orgTargetName = "";
        }

        final IOptionsByDocs optionsByDocs
            = managedOptions.getOptionsByDocs();

        // loop over all the documents, and add one destination per document
        for ( int i = 0; i < documents.size() ; i++ )
        {
            ScopeBatchDocuments.ScopeBatchDocumentInfo document
              = documents.get(i);

            // See if this is a document that has already been delivered to the current user's inbox.
            int userID = -1;
            try
            {
                String userIDStr =
                    context.placeHolders.getValue( PlaceholderHelper.PlaceholderConstants.SI_USER_ID );
                if ( userIDStr != null )
                {
                    userID = Integer.parseInt( userIDStr );
                }
            }
            catch ( NumberFormatException e )
            {
                LOG.error( "Failed to convert SI_USER_ID to an integer", e );
            }

            // If the user is set and a record of this user/document destination pair already exists,
            // skip to the next document.
            // The add happens only when the user ID is known; a false result means this user
            // already has this document in the inbox, so no second destination is built.
            if ( userID > 0
                 && !context.inboxDestinationRecords.add( new InboxDestinationRecord( userID, document.documentID ) ) )
            {
                continue;
            }

            // get all the sub items that have been tried in the destination
            final int nextIndex = context.subDestinationIndex++;
            IScopeBatchDistributionDestinationState subDestinationState
              = context.destinationState.getDestinationState( nextIndex );
            // 3: completed
            if ( subDestinationState.getStatus() == 3 )
            {
                continue;
            }

            // 2: failed
            if( context.jobRunner.isRebuildingStateMap()
                  && subDestinationState.getStatus() == 2 )
            {
                // fail the job silently, so that retryHelpder will retry this destination.
                context.jobRunner.jobFailedToCreate(users);
                continue;
            }

            // 1: started
            subDestinationState.setStatus( 1 );
          
            // if there are no users to set right on,
            // or if the right was not granted, then we should fail the destination.
            if(!checkSetDestinationRight(users, context.adminLog))
            {
                subDestinationState.setStatus( 2 );
                context.jobRunner.jobFailedToCreate(users);
                // Returns rather than continues, so the remaining documents of this call are not
                // handed to the job runner; jobObjects gathered so far are dropped as well.
                return;
            }

            // Otherwise, start the destination and store the sub-state
            final DestinationStateKey nextKey = new DestinationStateKey();

            nextKey.objectID = document.infoObject.getID();
      
            // Read before the managed destination is added to the document, so the index is the
            // position the new destination will take, counted from one.
            nextKey.destinationIndex =
                document.infoObject.getSchedulingInfo().getDestinations().size() + 1;
            context.destinationStateMap.put( nextKey, subDestinationState );


            // update the document placeholders for this document
            context.placeHolders.updateDocumentPlaceholders(document);

          List<ScopeBatchDocuments.ScopeBatchDocumentInfo> nextDocuments = new ArrayList<ScopeBatchDocuments.ScopeBatchDocumentInfo>();
            nextDocuments.add(document);
              
            // The input files are reset per document since the options object is shared by every
            // iteration.
            managedOptions.getInputFiles().clear();
          
            String targetName = null;
            if(optionsByDocs != null)
            {
                final IOptionsPerDoc d = optionsByDocs.getDoc(document.sourceDocumentID);
                if(d != null)
                {
                    targetName = d.getTargetObjectName();
                }
            }

            if ( targetName == null || targetName.length() <= 0 )
            {
                targetName = orgTargetName;
            }

            if ( targetName == null || targetName.length() <= 0 )
            {
                targetName = document.documentName;
            }
            
            // If the target is the shared name and no placeholder changes it,
            // the document name is appended to keep the targets apart.
            boolean hasSharedName = false;
            // Detects that no per-document or placeholder name applied, so every document would
            // share one target name.
            if(targetName.equals(orgTargetName))
            {
                hasSharedName = true;
            }

            // now push the placeholder replacement
            String replacedTargetName = context.placeHolders.replaceValues(targetName, PlaceholderHelper.PlaceholderConstants.FLAG_FILE_NAME);
            // A shared name that placeholders did not change gets the document name appended, e.g.
            // "Sales" becomes "Sales_Q1" for a document named Q1, so targets stay apart.
            if(hasSharedName && targetName.equalsIgnoreCase(replacedTargetName))
            {
                targetName = targetName + "_" + document.documentName;
            }
            else
            {
                targetName = replacedTargetName;
            }

            // On redistribution, always rename all publication output with a timestamp appended to the file name.
            if(context.helper.isRedistributionJob())
            {
                // Millisecond precision, e.g. 20240101120000123, so two redistributions in the
                // same second still get different names.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                String timeStamp = formatter.format(new Date());
                targetName = targetName + "_" + timeStamp;
            }

            managedOptions.setTargetObjectName(targetName);

            // ensure that we use the data saved flag if needed
            managedOptions.setKeepSavedData(document.infoObject.properties().getBoolean(
              PropertyIDs.SI_USESAVEDDATA ));
          
            try
            {
                // Cleared per document because the same managedOptions object is reused across the
                // loop.
                managedOptions.getDestinations().clear();
            }
            catch(NoSuchElementException noElemExp)
            {
                // clear() may throw this; it is ignored so we can move on anyway.
            }
          
            // report all recipients that are not enterprise users
            Iterator<DistributionUserInfo> iter = users.iterator();
            while ( iter.hasNext() )
            {
                DistributionUserInfo nextUser = iter.next();
                if ( nextUser.getEnterpriseUserID() <= 0 )
                {
                    // only bother reporting this if we're an error
                    if ( context.adminLog != null &&
                            context.adminLog.isErrorEnabled() )
                    {
                        String userName = nextUser.getUserFullName();
                        if ( userName == null )
                        {
                            userName = nextUser.getUserName();
                        }
                        String email = nextUser.getUserEmailAddress();
                        if ( email != null )
                        {
                            context.adminLog.info( 
                                new LogContext(LogResourceCode.DistributionCodes.CANNOT_DELIVER_TO_MANAGED_DEST_FOR_DYNAMIC_RECIPIENT,
                                    new Object[]{ userName, email }));
                        }
                        else
                        {
                            context.adminLog.info( 
                                new LogContext(LogResourceCode.DistributionCodes.CANNOT_DELIVER_TO_MANAGED_DEST_FOR_DYNAMIC_RECIPIENT_NO_EMAIL,
                                    new Object[]{ userName }));
                        }
                    }
                }
            }
            //Adding the Inbox Recipient user on the Inbox destination for Group Scope.
            if(userID > 0)
            {
                managedOptions.getDestinations().add(userID);
            }
    
            if ( managedOptions.getDestinations().size() > 0 )
            {
                // Add locally to destination list
                IDestination documentDestination = 
                    document.infoObject.getSchedulingInfo().getDestinations().
                        add("CrystalEnterprise.Managed");
                documentDestination.setFromPlugin( destinationPlugin );

                //add the extra audit info for Audit details 
                addExtraAuditInfo(documentDestination, nextDocuments, users);

                jobObjects.add(document.infoObject);
            }
        }

        context.jobRunner.jobsReady(jobObjects);
    }

    /**
     * This method performs the task of creating the SMTP destination and
     * handing it to the job runner.
     *
     * @param destinationPlugin the destination plugin that we are going to be
     *                          populating with data.
     * @param options the IDestinationScheduleOptions which represent an
     *                ISMTPOptions interface.
     * @param documents the documents we will be sending with this destination.
     * @param context the DestinationContext which is passed around to all the
     *                destination factory methods.
     * @param smtpContext the SMTPContext containing information about the shared
     *                    message location and whether there is an MHTML document.
     * @param users the list of users to send this information to.
     */
    private void createSmtpDestination( 
                             IDestinationPlugin destinationPlugin,
                             IDestinationScheduleOptions options,
                             List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents,
                             DestinationContext context,
                             SMTPContext smtpContext,
                             List<DistributionUserInfo> users )
    throws SDKException, PublishingException, IOException
    {
        // get all the sub items that have been tried in the destination
        final int nextIndex = context.subDestinationIndex++;
        IScopeBatchDistributionDestinationState subDestinationState
          = context.destinationState.getDestinationState( nextIndex );
        // 3: completed
        if ( subDestinationState.getStatus() == 3 )
        {
            return;
        }
      
        // 2: failed
        if( context.jobRunner.isRebuildingStateMap()
              && subDestinationState.getStatus() == 2 )
        {
            // fail the job silently, so that retryHelpder will retry this destination.
            context.jobRunner.jobFailedToCreate(users);
            return;
        }

        // 1: started
        subDestinationState.setStatus( 1 );
      
        // Otherwise, start the destination and store the sub-state
      
        final DestinationStateKey nextKey = new DestinationStateKey();

        nextKey.objectID = context.scopeBatch.getID();
        nextKey.destinationIndex =
          context.scopeBatch.getSchedulingInfo().getDestinations().size() + 1;
        context.destinationStateMap.put( nextKey, subDestinationState );
      
        // if there are no users to set right on,
        // or if the right was not granted, then we should fail the destination
        // and go on to processing another.
        if ( !checkSetDestinationRight( users, context.adminLog ) )
        {
            subDestinationState.setStatus( 2 );
            context.jobRunner.jobFailedToCreate(users);
            return;
        }
      
        /* MHTML documents are not included as attachments.
        * Loop through the document list and remove them,
        * from back to front so as not to mess up the index.
        */
        for ( int i = documents.size() - 1; i >= 0; i-- )
        {
            ScopeBatchDocuments.ScopeBatchDocumentInfo document
              = documents.get( i );
            if(isMHTMLDocument( document ) )
            {
                documents.remove( i );
            }
        }
      
        // we add in one attachment per output
        final ISMTPOptions smtpOptions = (ISMTPOptions) options;
        final List inputFiles = smtpOptions.getInputFiles();
        final IAttachments attachments = smtpOptions.getAttachments();
    
        final Map<Integer, String> outputFileNamesWithPersonalizationPlaceholders = new HashMap<Integer, String>();
        final IDestinationOutputByDocs<IAttachment, IDestinationOutputPerDoc<IAttachment>> outputFilesByDocs
            = smtpOptions.getAttachmentsByDocs();
      
        if(outputFilesByDocs != null)
        {
            for(ScopeBatchDocuments.ScopeBatchDocumentInfo doc : documents)
            {
                IDestinationOutputPerDoc<IAttachment> att = outputFilesByDocs.getDoc(doc.sourceDocumentID);
                if((att != null) && (! att.isEmpty()))
                {
                    // Only the first attachment of the document is used.
                    IAttachment attachment = att.iterator().next();
                    outputFileNamesWithPersonalizationPlaceholders.put(
                        doc.documentID, attachment.getEmbedName());
                }
            }
        }
      
        setupSMTPAttachments( context, inputFiles, attachments,
                              outputFileNamesWithPersonalizationPlaceholders, 
                              documents );

        IDestination scopeBatchDestination = null;

        // placeholder replacement for BCC addresses
        if ( smtpOptions.isBCCAddressesSet() )
        {
            final List bccAddresses = smtpOptions.getBCCAddresses();
            final List<String> newAddresses = new ArrayList<String>();
            final int numAddresses = bccAddresses.size();
            for ( int i = 0; i < numAddresses; i++ )
            {
                String nextAddress = (String) bccAddresses.get( i );
                newAddresses.add( context.placeHolders.replaceValues( 
                    nextAddress, PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_BCC_FIELD ) );
            }
            // The addresses are collected first and written back through the same list object, so
            // the options keep their own list instance.
            bccAddresses.clear();
            for ( int i = 0; i < numAddresses; i++ )
            {
                bccAddresses.add( newAddresses.get( i ) );
            }
        }

        // placeholder replacement for CC addresses
        if ( smtpOptions.isCCAddressesSet() )
        {
            final List ccAddresses = smtpOptions.getCCAddresses();
            final List<String> newAddresses = new ArrayList<String>();
            final int numAddresses = ccAddresses.size();
            for ( int i = 0; i < numAddresses; i++ )
            {
                String nextAddress = (String) ccAddresses.get( i );
                newAddresses.add( context.placeHolders.replaceValues( 
                    nextAddress, PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_CC_FIELD ) );
            }
            ccAddresses.clear();
            for ( int i = 0; i < numAddresses; i++ )
            {
                ccAddresses.add( newAddresses.get( i ) );
            }
        }

        // placeholder replacement for TO addresses
        if ( smtpOptions.isToAddressesSet() )
        {
            final List toAddresses = smtpOptions.getToAddresses();
            final List<String> newAddresses = new ArrayList<String>();
            final int numAddresses = toAddresses.size();
            for ( int i = 0; i < numAddresses; i++ )
            {
                String nextAddress = (String) toAddresses.get( i );
                newAddresses.add( context.placeHolders.replaceValues( 
                    nextAddress, PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_TO_FIELD ) );
            }
            toAddresses.clear();
            for ( int i = 0; i < numAddresses; i++ )
            {
                toAddresses.add( newAddresses.get( i ) );
            }
        }

        // placeholder replacemnet for sender address
        String address = smtpOptions.getSenderAddress();
        address = context.placeHolders.replaceValues( 
            address, PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_FROM_FIELD );
        smtpOptions.setSenderAddress( address );

        // placeholder replacement for e-mail subject!
        smtpOptions.setSubject(context.placeHolders.replaceValues(
            smtpOptions.getSubject(), PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_SUBJECT ) );
      
        // if the content is MHTML, then the body should be replaced with a link to the uploaded
        // temp file.  If it's not uploaded, then put the contents in there instead of a link.
        if ( ! smtpContext.containsMHTMLDocument )
        {
            // placeholder replacement for the body of the message
            String contents = context.placeHolders.replaceValues(
                smtpOptions.getMessage(), PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_BODY);
            smtpOptions.setMessage( contents );
        }
        else
        {
            if ( smtpContext.sharedMessageLocation != null &&
                    smtpContext.sharedMessageLocation.length() > 0 )
            {
                // the message refers to the shared uploaded file
                smtpOptions.setMessage( "%" + smtpContext.sharedMessageLocation + "%" );
              
                // we also need to add the shared location to the list of input files
                inputFiles.add( smtpContext.sharedMessageLocation );
            }
            else
            {
                // the message uses placeholders, so every SMTP message is different
                // and is uploaded separately.
                String contents = context.placeHolders.replaceValues(
                    smtpOptions.getMessage(), PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_BODY );
              
                String messageFileLocation = uploadFileForScopeBatch( context, contents );
              
                smtpOptions.setMessage( "%" + messageFileLocation + "%" );
                inputFiles.add( messageFileLocation );
            }
          
            // we do not need to inject any MIME headers into the message if this is
            // a multi-part MHTML document.
            smtpOptions.setSkipMimeHeaders( true );
        }
      
        // Add locally to destination list
        scopeBatchDestination = context.scopeBatch
                                .getSchedulingInfo()
                                .getDestinations().add( "CrystalEnterprise.Smtp" );
        scopeBatchDestination.setFromPlugin( destinationPlugin );

        //add the extra audit info for Audit details 
        addExtraAuditInfo(scopeBatchDestination, documents, users);

        context.jobRunner.jobsReady( 
            Collections.singleton( context.scopeBatch ) );
    }

    private static void setupDestinationInputFiles(DestinationContext context, List inputFiles, List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents)
    {
        inputFiles.clear();
        for(int i = 0; i < documents.size(); ++i)
        {
            if(documents.get(i).cipher != null)
            {
                // the document has a cipher, so pass it along with the file
                PropertyBag bag = new PropertyBag();
                bag.setProperty(PropertyIDs.SI_FILE,documents.get(i).frsPath);
                bag.setProperty(PropertyIDs.SI_CIPHER,documents.get(i).cipher);

                // Set the flag on the cipher property.
                Property cipherProp = bag.get(PropertyIDs.SI_CIPHER);
                cipherProp.getFlags();
                // The flag is set on the cipher property so the PropertyBag marks it specially;
                // the getFlags result above is not used.
                cipherProp.setFlag(8388608);
                inputFiles.add(bag);
            }
            else
            {
                inputFiles.add(documents.get(i).frsPath);
            }
        }
    }

    /** This method sets the output file of the Document based on the actual processed name of the file, and modifies it so that 
     * it does not conflict with any of the already-added distribution file names in this DestinationContext. 
     */
    private static void setupDestinationFileNames( DestinationContext context, List<String> inputFiles, List<String> outputFiles,
                                                   Map<Integer, String> outputFilenamesWithPersonalizationPlaceholders,
                                                   List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents)
    throws SDKException, PublishingException
    {
        //collect the new output file names before setting them back
        final ArrayList<String> newOutputFiles = new ArrayList<String>();
        setupDestinationInputFiles(context, inputFiles, documents);
        for ( int i = 0; i < documents.size(); i++ )
        {
            ScopeBatchDocuments.ScopeBatchDocumentInfo document
                = documents.get( i );

            //Need to do this within the loop to ensure that the subdocument element is always correct.
            context.placeHolders.updateDocumentPlaceholders(document);

            final String unresolvedFileName = outputFilenamesWithPersonalizationPlaceholders.get( document.documentID );
            final String unresolvedFallback;
            if ( outputFiles == null || outputFiles.size() <= 0 )
            {
                // If an output file name is not provided, this parameter can be null.
                unresolvedFallback = null;
            }
          else
            {
                int outputFilesIndex = i;
                if(i >= outputFiles.size())
                {
                    // When there are fewer output names than documents, the last name is reused
                    // for the rest, e.g. 2 names and 4 documents gives indexes 0, 1, 1, 1.
                    outputFilesIndex = outputFiles.size() - 1;
                }
                unresolvedFallback = outputFiles.get( outputFilesIndex );
            }

            String resolvedFileName;

            // If the file name is null, use the fallback value.
            if(unresolvedFileName == null || unresolvedFileName.equals(""))
            {
                resolvedFileName = PlaceholderHelper.
                    resolveDestinationFileName( context, unresolvedFallback, unresolvedFallback );
            }else {
                resolvedFileName = PlaceholderHelper.
                    resolveDestinationFileName( context, unresolvedFileName, unresolvedFallback );
            }

            // A clash gets " (n)" before the extension starting at 2, so a second "report.pdf"
            // becomes "report (2).pdf" and a third "report (3).pdf".
            if ( newOutputFiles.contains( resolvedFileName ) )
            {
                // We ended up with a duplicate name, so we'll append numbers until
                // it hits a unique name.  To do this, we first get the extension
                // and base file name out of the filename.
                final int periodPos = resolvedFileName.lastIndexOf( '.' );
                final String baseFileName = periodPos >= 0 ? resolvedFileName.substring( 0, periodPos ) : resolvedFileName;
                final String extension = periodPos >= 0 ? resolvedFileName.substring( periodPos ) : "";

                int counter = 2;
                do
                {
                    resolvedFileName = baseFileName + " (" + counter + ")" + extension;
                    counter++;
                } while ( newOutputFiles.contains( resolvedFileName ) );
            }

            newOutputFiles.add( resolvedFileName );
        }

        // Finally set the list back into the destination options
        // Add all the output files
        outputFiles.clear();
        final int numNewFiles = newOutputFiles.size();
        for ( int i = 0; i < numNewFiles; i++ )
        {
            outputFiles.add( newOutputFiles.get( i ) );
        }
    }


    /** This method sets the output file names and MIME types of the SMTP Attachments, resolving
     * their placeholders.
     */
    private static void setupSMTPAttachments( DestinationContext context, List<String> inputFiles, IAttachments attachments,
                                              Map<Integer, String> outputFilenamesWithPersonalizationPlaceholders,
                                              List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents)
    throws SDKException, PublishingException
    {
        //collect the new output file names before setting them back
        final ArrayList<String> newOutputFiles = new ArrayList<String>();
        final ArrayList<String> mimeTypes = new ArrayList<String>();
        setupDestinationInputFiles(context, inputFiles, documents);
        for(int i = 0; i < documents.size(); ++i)
        {
            ScopeBatchDocuments.ScopeBatchDocumentInfo document
            = documents.get(i);

            //Need to do this within the loop to ensure that the subdocument element is always correct.
            context.placeHolders.updateDocumentPlaceholders(document);

            String unresolvedFileName = outputFilenamesWithPersonalizationPlaceholders.get(document.documentID);

            String mimeType = "";
            if(unresolvedFileName == null || unresolvedFileName.equals(""))
            {
                // The attachments object stores mimetypes as well.
                if(attachments != null && attachments.size() > 0)
                {
                    int attachmentsIndex = i;
                    if(i >= attachments.size())
                    {
                        // As with plain output files, the last attachment's name and MIME type are
                        // reused when documents outnumber attachments.
                        attachmentsIndex = attachments.size() - 1;
                    }
                    IAttachment attachment
                    = (IAttachment) attachments.get(attachmentsIndex);
                    unresolvedFileName = attachment.getEmbedName();
                    mimeType = attachment.getMimeType();
                }
            }

            String resolvedFileName =
            PlaceholderHelper.
            resolveDestinationFileName(context, unresolvedFileName, null);

            newOutputFiles.add(resolvedFileName);

            // Resolve MIME type placeholders if they exist.
            mimeTypes.add(context.placeHolders.replaceValues(
                mimeType, PlaceholderHelper.PlaceholderConstants.FLAG_FILE_NAME ));
        }

        // Finally set the list back into the destination options
        // Add all the output files and their appropriate mime types
        attachments.clear();
        final int numNewFiles = newOutputFiles.size();
        for(int i = 0; i < numNewFiles; ++i)
        {
            attachments.add(
                mimeTypes.get(i),
                newOutputFiles.get(i));
        }
    }
    
    
    /** This method will add extra information specific to the destination(s) added for the Audit Logging 
     *@param dest the destination that receives the audit details
     *@param documents the documents delivered by the destination
     *@param users the recipients of the destination
     */
    private void addExtraAuditInfo(IDestination dest, List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents, 
                                   List<DistributionUserInfo> users)
    throws SDKException
    {
        PropertyArrayHelper helper = AuditDetailHelper.setupAuditDetails(m_publication, (PropertyBag) dest.properties(), m_serverInfoStore);
        // foreach the document info, add the document + scope info (if set)
        
        Iterator<ScopeBatchDocuments.ScopeBatchDocumentInfo> docIter = documents.iterator();
        while ( docIter.hasNext() )
        {
            ScopeBatchDocuments.ScopeBatchDocumentInfo nextDoc = docIter.next();
            PropertyBag nextBag = helper.add( null, Property.BAG ).getPropertyBag();
            nextBag.setProperty( PropertyIDs.SI_DETAIL_ID,
                                 AuditDetailHelper.AUDIT_DETAIL_ID_DOCUMENT_SCOPE);
            
            String scopeInfo = nextDoc.scopeInfo;
            // Throws if scopeInfo is null; an empty scope info is replaced by a logged message in
            // brackets.
            if ( scopeInfo.length() > 0 )
            {
                nextBag.setProperty( PropertyIDs.SI_VALUE,
                                     nextDoc.documentName + " (" +
                                     nextDoc.documentKind + ") : " +
                                     nextDoc.scopeInfo );
            }
            else
            {
                // The admin logger must be a PublicationLogger here, or this cast fails.
                String message = ((PublicationLogger)m_adminLog).getMessage(LogResourceCode.ProcessingCodes.NO_PERSONALIZATION, new Object[]{});
                nextBag.setProperty( PropertyIDs.SI_VALUE,
                        nextDoc.documentName + " (" +
                        nextDoc.documentKind + ") : [" +
                        message + "]" );
            }
        }
        
        Iterator<DistributionUserInfo> userIter = users.iterator();
        while ( userIter.hasNext() )
        {
            DistributionUserInfo nextUser = userIter.next();
            String recipientInfo = nextUser.getUserName();
            
            PropertyBag nextBag = helper.add( null, Property.BAG ).getPropertyBag();
            nextBag.setProperty( PropertyIDs.SI_DETAIL_ID,
                                 AuditDetailHelper.
                                 AUDIT_DETAIL_ID_RECIPIENT_NAME );
            nextBag.setProperty( PropertyIDs.SI_VALUE, recipientInfo );
        }
    }

    /**
     * Determine whether or not the document is a multi-part MHTML document: its kind is
     * agnostic and its MIME type is multipart/related.
     *
     * @param document the document that may or may not be MHTML.
     * @return <code>true</code> if the document is MHTML.
     */
    private static boolean isMHTMLDocument( ScopeBatchDocuments.ScopeBatchDocumentInfo document )
    {
        // Both kind "Agnostic" and MIME type multipart/related are needed; the kind match is case
        // sensitive and the MIME type match is not.
        return document.documentKind.equals("Agnostic" ) && document.mimeType.equalsIgnoreCase("multipart/related" );
    }

    /**
     * This method loops through the documents looking for one that is a multi-part MHTML document,
     * for SMTP destinations only.
     *
     * @param destination the IDestination that we are going to deliver to
     * @param options the IDestinationScheduleOptions (ISMTPOptions)
     * @param documents the documents that we are going to deliver.
     *
     * @return true if the destination is SMTP and one of the documents is MHTML.
     */
    private static boolean containsMHTMLDocument( IDestination destination,
                                           IDestinationScheduleOptions options,
                                           List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents)
    throws SDKException
    {
        if(destination.getName().equals( "CrystalEnterprise.Smtp" ) == false )
        {
            return false;
        }

        for( int i = 0; i < documents.size(); i++ )
        {
            ScopeBatchDocuments.ScopeBatchDocumentInfo document =
                    documents.get( i );
            if(isMHTMLDocument( document ))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines if MHTML Merge is enabled or not 
     *
     * @param context the DestinationContext
     * @return true if it is MHTML enabled on ALL the source document kinds
     * @throws SDKException
    */
    private static boolean isMHTMLMergeSupported( DestinationContext context )
    throws SDKException
    {
      IInfoStore infoStore = context.infoStore;
      IPublication publication = context.publication;

      ArrayList<String> srcDocKinds = new ArrayList<String>();

        String sourceDocKind = "";
        boolean supported = false;

        Iterator it = publication.getSchedulableDocuments().iterator();
        while(it.hasNext())
        {
          IInfoObject sourceDoc = (IInfoObject) it.next();
          // Get the plugin options and see if MHTMLMerge is enabled
          sourceDocKind = sourceDoc.getKind();
          if (!srcDocKinds.contains(sourceDocKind)) {
            // Get plugin options for this source Document
              IPublishablePluginOptions pluginOptions =
                PublishablePluginOptions.getPublishablePluginOptions(context.infoStore, sourceDocKind);
              // Check if MHTML Merge is enabled
              supported = pluginOptions.isMHTMLMergeEnabled();
            // Returns false as soon as one document kind lacks merge support; with no schedulable
            // documents it also returns false.
            if(!supported)
              return supported;
            srcDocKinds.add(sourceDocKind);
          }
        }
      return supported;
    }


    /**
     * This method loops through all documents looking for multi-part MHTML documents.
     * It then reads in their contents and stores them in the MHTML placeholder.
     * If there is more than one and merging is supported, they are merged prior to usage;
     * otherwise the first one is used.
     *
     * @param documents the documents that we are going to deliver.
     * @param context the DestinationContext for this scope and destination
     * @throws PublishingException if no MHTML file was found even though we know one exists
     * @throws SDKException if there are any problems communicating with the
     *                      server.
     */
    private static void downloadMHTMLDocument(
        List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents,
        DestinationContext context) throws SDKException, PublishingException
    {
        // Create collection of source document's
        List<byte[]>  mhtmlDocuments = new ArrayList<byte[]>();
        for ( int i = 0; i < documents.size(); i++ )
        {
            ScopeBatchDocuments.ScopeBatchDocumentInfo document = documents.get(i);

            // only worry about MHTML files
            if ( isMHTMLDocument( document ) )
            {
                final String query = "SELECT SI_FILES FROM CI_INFOOBJECTS WHERE SI_ID="+document.documentID;
                final IInfoObjects objs = context.infoStore.query(query);
                if(objs.size() > 0)
                {
                    final IInfoObject obj = (IInfoObject) objs.get(0);
                    final IFiles files = obj.getFiles();
                    if(files != null && files.size() > 0)
                    {
                        // The rendered MHTML document is treated as a remote file.
                        final ByteArrayOutputStream mhtmlFile = new ByteArrayOutputStream();
                        IRemoteFile file = (IRemoteFile) files.get(0);
                        // The file is downloaded into memory and the whole byte array is kept, so
                        // several large MHTML documents are all held at once.
                        file.download(mhtmlFile);
                        file.commit();
                        mhtmlDocuments.add(mhtmlFile.toByteArray());
                        try
                        {
                            mhtmlFile.close();
                        }
                        catch(IOException e)
                        {
                            LOG.warn("could not close stream", e);
                        }
                    }
                }
            }
        }

        if ( mhtmlDocuments.size() > 0 )
        {
            byte[] mergedMTMLDocument;
            // no merge for a single document or when merging is not supported
            if( ( mhtmlDocuments.size() == 1 ) || 
                !isMHTMLMergeSupported(context) )
            {
                mergedMTMLDocument = mhtmlDocuments.get(0);
            }
            else
            {
                // Get ready to merge documents
                List<InputStream> inputStreams = new ArrayList<InputStream>(mhtmlDocuments.size());
                for(byte[] mhtmlDocument : mhtmlDocuments)
                {
                    inputStreams.add(new ByteArrayInputStream(mhtmlDocument));
                }
                // Merge MHTML documents
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                MHTMLUtility.mergeMHTMLDocuments(inputStreams,outputStream);
                mergedMTMLDocument = outputStream.toByteArray();
            }
            context.placeHolders.updateMHTMLPlaceholder( mergedMTMLDocument );
        } 
        else
        {
            // ERROR
            if( LOG.isErrorEnabled() )
            {
                LOG.error( "Could not download MHTML documents for " +
                            "ScopeBatch [" + context.scopeBatch.getID() + "], scope [" +
                            context.scopeID + "]" );
            }
            if ( context.adminLog.isErrorEnabled() )
            {
                Object[] params = {context.scopeBatch.getID(), context.scopeID};
                context.adminLog.error(new LogContext(LogResourceCode.DistributionCodes.MHTML_DOCUMENTS_NOT_FOUND, params));
            }
            // Reached when MHTML documents were detected but none had downloadable files.
            throw new PublishingException.MHTMLDocumentsNotFound();
        }
    }


    /*
  * This method takes the e-mail message body text, replaces its placeholders,
  * uploads it to the scope batch and returns a FRS location string.
  *
  * @param destination an IDestination (only SMTP is handled)
  * @param options an IDestinationScheduleOptions (only ISMTPOptions is handled)
  * @param context the DestinationContext for this scope and destination
  * @return A String FRS location of the uploaded file,
  *         or null if the destination is not an SMTP destination.
  */
    private static String uploadSharedSMTPMessage( IDestination destination,
                                            IDestinationScheduleOptions options,
                                            DestinationContext context)
    throws SDKException, PublishingException, IOException
    {
        if( destination.getName().equals( "CrystalEnterprise.Smtp" ) &&
                options instanceof ISMTPOptions )
        {
            // Get email body text
            String messageString = ((ISMTPOptions) options).getMessage();

            // Now send it through for all the placeholder processing
            messageString = context.placeHolders.replaceValues( 
                messageString,
                PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_BODY );

            return uploadFileForScopeBatch( context, messageString );
        }
        return null;
    }


    /**
     * Writes the given contents to a local temp file and adds that file to
     * the files of the ScopeBatch.
     *
     * @param context the DestinationContext holding the ScopeBatch
     * @param fileContents a String with the contents of the file.
     * @return a String FRS location of the uploaded file.
     * @throws SDKException if there are problems accessing the server
     * @throws IOException if problems arise accessing files on the local system
     */
 
    private static String uploadFileForScopeBatch( DestinationContext context,
                                                   String fileContents )
    throws IOException, SDKException
    {
        // 1. Create a temp file with the contents.
        File localFile = File.createTempFile( MHTML_FILE_PREFIX, MHTML_FILE_EXTENSION, new File( TEMP_DIR ) );
        PrintStream localFilePrintStream = new PrintStream( localFile );
        localFilePrintStream.print( fileContents );
        localFilePrintStream.close();

        // Add this local temp file to the IFiles IScopeBatch data collection
        IFiles scopeBatchFiles = context.scopeBatch.getFiles();
        scopeBatchFiles.addFile(localFile, true);
        scopeBatchFiles.commit();
        // The newest file is assumed to be the last entry after commit.
        IRemoteFile frsFile = (IRemoteFile) scopeBatchFiles.get(scopeBatchFiles.size()-1);

        return frsFile.getURL();
    }

    static void cleanupMhtmlFiles(IScopeBatch scopeBatch) throws SDKException {
        // reget the files -- that way we'll have changes reflected already if we just added something to the array
        IFiles scopeBatchFilesPostSchedule = scopeBatch.getFiles();
        if(scopeBatchFilesPostSchedule != null) {
            // Walk from back to front so that we don't make a mess if an item is removed
            final int numFiles = scopeBatchFilesPostSchedule.size();
            // Walks backwards so removing entry i does not shift the entries still to visit.
            for (int i = numFiles-1; i > -1; i--) {
                final IRemoteFile file = (IRemoteFile) scopeBatchFilesPostSchedule.get(i);
                if(file != null ) {
                    final String fileName = file.getName();
                    // Only files whose names carry both the temp prefix and extension are removed,
                    // so other scope batch files are kept.
                    if( fileName.startsWith(MHTML_FILE_PREFIX) && fileName.endsWith(MHTML_FILE_EXTENSION)) {
                        scopeBatchFilesPostSchedule.remove(i);
                    }
                }
            }
        }

    }

    /**
     * factory method for destination plugins
     *
     * @param infoStore the current infoStore
     * @param progID the progID for the destination
     * @return a destination plugin
     * @throws SDKException if there are problems talking to the BO server
     * @throws PublishingException if the plugin could not be found.
     */
    private IDestinationPlugin getDestinationPlugin( IInfoStore infoStore,
                                                     String progID )
    throws SDKException, PublishingException
    {
        IDestinationPlugin destPlugin = (IDestinationPlugin) infoStore.getPluginMgr().getPluginInterface( progID, "desktop" );
        if ( destPlugin == null )
        {
            throw new PublishingException.DestinationPluginNotFound( progID );
        }
        destPlugin.properties().setProperty(PropertyIDs.SI_PROGID, progID);
        return destPlugin;
    }


    // --------------------------------------------------------------------------
    // inner classes
    // --------------------------------------------------------------------------

  /**
   * This class represents a key to an {@link IScopeBatchDistributionDestinationState}
   * instance. <p>
   * They are used to generate hash entries in the scope's
   * destinationStateMap.
   */
  static class DestinationStateKey {
    Integer objectID;
    Integer destinationIndex;
    
    public boolean equals(Object other) {
      if ( !(other instanceof DestinationStateKey) ) {
        return false;
      }
      DestinationStateKey otherKey = (DestinationStateKey) other;
      // When one side is null the keys are equal only if both are null; when both are null the
      // final equals below still dereferences null, so keys put into the map must always have both
      // fields set.
      if ( ( otherKey.objectID == null || objectID == null ) &&
           otherKey.objectID != objectID ) {
        return false;
      }
      if ( ( otherKey.destinationIndex == null || destinationIndex == null ) &&
           otherKey.destinationIndex != destinationIndex ) {
        return false;
      }
      // Reached only when both fields are non-null on at least one side in each pair, or both
      // null, in which case this line throws.
      return otherKey.objectID.equals( objectID ) && 
             otherKey.destinationIndex.equals( destinationIndex );
    }
    
    public int hashCode() {
      // Packs objectID into the high bits and adds the index, so keys with ids 5 and index 2 hash
      // to (5 << 16) + 2 = 327682; both fields must be set before the key is hashed or this throws
      // on null.
      return ( objectID.hashCode() << 16 ) + destinationIndex.intValue();
    }
  }
  
  /**
   * This class contains all the information needed to initialize the
   * destinations for any scope and destination.  This is used to reduce
   * the parameter footprint per method in the destination-building factory
   * for the most part. <p>
   * This inner class also contains mutable data that is shared
   * across all destination methods.
   *
   */
  static class DestinationContext {
    final IInfoStore infoStore;
    final IPublication publication;
    final IScopeBatch scopeBatch;
    final int scopeID;
    final List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents;
    final List<DistributionUserInfo> scopeUsers;
    final IRedistributionHelper helper;
    final ILogger adminLog;
    final PlaceholderHelper placeHolders;
    
    final IScopeBatchDistributionDestinationState destinationState;
    final Map<DestinationStateKey, IScopeBatchDistributionDestinationState>
        destinationStateMap;
    final boolean smtpMessageContainsPlaceholders;
    // Record which recipient/document combinations have been deliverd to an
    // Inbox already.  We don't create any duplicates if such a pair already exists.
    Set<InboxDestinationRecord> inboxDestinationRecords;
  
    int subDestinationIndex;

    final DistributionJobRunner jobRunner;

    public DestinationContext(
            IInfoStore infoStore,
            IPublication publication,
            IScopeBatch scopeBatch,
            int scopeID,
            List<ScopeBatchDocuments.ScopeBatchDocumentInfo> documents,
            List<DistributionUserInfo> scopeUsers,
            IRedistributionHelper helper,
            PlaceholderHelper placeHolders,
            ILogger adminLog,
            IScopeBatchDistributionDestinationState destinationState,
            Map<DestinationStateKey, IScopeBatchDistributionDestinationState> 
                destinationStateMap,
            boolean smtpMessageContainsPlaceholders,
            Set<InboxDestinationRecord> inboxDestinationRecords,
            DistributionJobRunner jobRunner)
    {
      this.infoStore = infoStore;
      this.publication = publication;
      this.scopeBatch = scopeBatch;
      this.scopeID = scopeID;
      this.documents = documents;
      this.scopeUsers = scopeUsers;
      this.helper = helper;
      this.placeHolders = placeHolders;
      this.adminLog = adminLog;
      // for sub-destination state comparisons
      this.destinationState = destinationState;
      // for retry operations, we must also cache the map
      this.destinationStateMap = destinationStateMap;
      this.smtpMessageContainsPlaceholders = smtpMessageContainsPlaceholders;
      // for checking of duplicates when delivering to Inbox
      this.inboxDestinationRecords = inboxDestinationRecords;
      this.jobRunner = jobRunner;
      
      // Each context starts at sub-destination 0; the create methods advance it on every call, so
      // for the same input the order of calls must match across reruns for states to line up.
      subDestinationIndex = 0;
    }
  }
  
    private static class InboxDestinationRecord
    {
        public final int userID;
        public final int documentID;
    
        public InboxDestinationRecord(int userID, int documentID)
        {
            this.userID = userID;
            this.documentID = documentID;
        }

        public int hashCode()
        {
            final int PRIME = 31;
            int result = 1;
            // Standard 31-based hash over both fields, matching equals.
            result = PRIME * result + documentID;
            result = PRIME * result + userID;
            return result;
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof InboxDestinationRecord)) return false;
            final InboxDestinationRecord other = (InboxDestinationRecord) obj;
            if (documentID != other.documentID) return false;
            if (userID != other.userID) return false;
            return true;
        }
    }

    static class SMTPContext
    {
        final boolean containsMHTMLDocument;
        final String sharedMessageLocation; // MHTML only - set only
                                            // when the message is shared.
    
        public SMTPContext( boolean containsMHTMLDocument, 
                            String sharedMessageLocation )
        {
          this.containsMHTMLDocument = containsMHTMLDocument;
          this.sharedMessageLocation = sharedMessageLocation;
        }
    }

    /**
     * This private method runs the distribution complete plugins of the
     * publication, and the cleanup plugin if cleanup was requested.
     * 
     * @throws SDKException         Throws any SDK related exceptions
     * @throws PublishingException  Throws if we have problems executing any of the plugins
     */
    private void doDistributionCompleteActions() throws SDKException, 
                                                                PublishingException
    {
        IPublicationEventHandler plugins =m_publication.getPublicationEventHandlers().
                                          getPublicationEventHandler(PropertyIDs.SI_ON_AFTER_DELIVER_SCOPE_BATCH);
       
        if(plugins != null)
        {
            for ( int i = 0; i < plugins.size(); i++ )
            {
                IScopeBatchDistributionPluginState 
                    pluginState = m_scopeBatch.
                                  getDistributionState().
                                  getPluginState( i );
                // if the state is completed (3), just move on, we've already
                // done all of these plugins
                if ( pluginState.getStatus() == 3 && 
                     !m_redistributionHelper.isRedistributionJob() )
                {
                    continue;
                }
          
                // otherwise we start working again (1: started)
                pluginState.setStatus( 1 );

                IPublicationEventHandlerInfo pluginInfo = (IPublicationEventHandlerInfo)plugins.get(i);
        	String className = pluginInfo.getPluginClassName();
        	
                if(LOG.isInfoEnabled())
                {
                    LOG.info("Found plugin: " + className);
                }
        	
                if ( className == null || className.length() == 0 )
                {
                    if(m_adminLog.isErrorEnabled())
                    {
                       m_adminLog.error(new LogContext(LogResourceCode.DistributionCodes.POST_DISTRIBUTION_PLUGIN_FAILED, new Object[]{className}));
                    }
                    throw new PublishingException.InvalidEventHandler();
                }
                
                IPublicationEventHandlerParams params = pluginInfo.getMethodParameters();
                String pluginOptionsValue = null;
        	
                if ( params != null && params.getParametersName() != null && 
                                                params.getParametersName().length > 0 )
                {
                    // Only the first named parameter is passed to the plugin as its options.
                    pluginOptionsValue = params.getParameterValue(params.getParametersName()[0]);
                }
        	
                if(!invokeDistributionCompleteAction(className, m_infoStore, m_publication, 
                                        m_scopeBatch, m_commitHelper, m_adminLog, 
                                        pluginOptionsValue) )
                {
                    // 2: failed
                    pluginState.setStatus( 2 );
                    // The failed state is committed before throwing so a rerun knows this plugin
                    // failed.
                    m_commitHelper.attemptCommit( m_scopeBatch, m_infoStore );

                    if(LOG.isInfoEnabled())
                    {
                        LOG.info("OnDistributionCompelete plugin execute failed");
                    }
                    if(m_adminLog.isErrorEnabled())
                    {
                        int scopeBatchID = m_scopeBatch.getID();
                        String firstRecipient = m_scopeBatch.getFirstRecipient();
                        String lastRecipient = m_scopeBatch.getLastRecipient();
                        m_adminLog.error(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_COMPELETE_PLUGIN_EXECUTION_FAIL, new Object[]{className, Integer.valueOf(scopeBatchID),
                                                                                firstRecipient, lastRecipient}));
                    }
                    throw new PublishingException.DistributionCompeletePluginExecutionError(className);
                }else
                {
                    // 3: completed
                    pluginState.setStatus( 3 );
                    m_commitHelper.attemptCommit( m_scopeBatch, m_infoStore );

                    if(LOG.isInfoEnabled())
                    {
                        LOG.info("OnDistributionCompelete plugin execute successfully");
                    }
                    if(m_adminLog.isInfoEnabled())
                    {
                        int scopeBatchID = m_scopeBatch.getID();
                        String firstRecipient = m_scopeBatch.getFirstRecipient();
                        String lastRecipient = m_scopeBatch.getLastRecipient();
                        m_adminLog.info(new LogContext(LogResourceCode.DistributionCodes.DISTRIBUTION_COMPELETE_PLUGIN_EXECUTION_SUCCESS, new Object[]{className, Integer.valueOf(scopeBatchID),
                                                                                 firstRecipient, lastRecipient}));
                    }
                }
            }
        }
        //now check whether we should do the cleanup
        IDestinations dests = m_publication.getSchedulingInfo().getDestinations();
        boolean destinationCleanUp = false;
        // The cleanup flag moves from the destinations to the publication so it is acted on once
        // here.
        if ( dests != null && dests.isCleanup() ) {
          destinationCleanUp = true;
          dests.setCleanup( false );
          m_publication.setCleanupScopeBatch(true);
        }

        // run the CleanScopeBatch plugin when cleanup was requested
        if(destinationCleanUp || m_publication.isCleanupScopeBatch())
        {
            //flag to tell if it's needed to run the cleanup plugin
            boolean runCleanupPlugin = true;
            
            // Check the plugin instances to see if the cleanup plugin needs to be run
            if(plugins != null)
            {
                for ( int i = 0; i < plugins.size(); i++ )
                {
                    IPublicationEventHandlerInfo cleanupPluginInfo = (IPublicationEventHandlerInfo)plugins.get(i);
                    // If the plugin already exists in the user created plugin instances, no need to run it
                    if(cleanupPluginInfo.getPluginClassName().equals( CleanScopeBatch.class.getName() ))
                    {
                        runCleanupPlugin = false;
                    }
                }
            }

            //run the plugin 
            if(runCleanupPlugin)
            {
                // The result of the automatic cleanup run is ignored, so its failure does not fail
                // the distribution.
                invokeDistributionCompleteAction( CleanScopeBatch.class.getName(), 
                                              m_infoStore, m_publication, m_scopeBatch, 
                                              m_commitHelper, m_adminLog, null );
            }
        }
    }
    
    /**
     * This private method loads the given distribution complete plugin and
     * runs it on copies of the publication and scope batch.
     * 
     * @param className a String value with the fully-qualified name of the
     *                  plugin.
     * @param infoStore an IInfoStore object to connect to the BO server.
     * @param publication the publication being processed
     * @param scopeBatch the current ScopeBatch being processed.
     * @param commitHelper The commit helper to use for changes.
     * @param adminLog the logger to write messages to 
     * @param options a String value with the options intended for the plugin.
     * @return true if the IDistributionCompletePlugin.onDistributionComplete method
     *         returned true, otherwise false.
     * @throws PublishingException if loading the plugin failed for any reason.
     * @throws SDKException if there are any problems communicating with the BO server.
     */
    private static boolean invokeDistributionCompleteAction( String className, 
                                                             IInfoStore infoStore,
                                                             IPublication publication, 
                                                             IScopeBatch scopeBatch, 
                                                             CommitHelper commitHelper, 
                                                             ILogger adminLog, 
                                                             String options)
    throws PublishingException, SDKException
    {
        IDistributionCompletePlugin plugin = null;
        Class clazz = null;
        try
        {
            clazz = Class.forName(className);
            plugin = (IDistributionCompletePlugin) clazz.newInstance();
        }
        catch(ClassNotFoundException e)
        {
            if(adminLog.isErrorEnabled())
            {
                adminLog.error(new LogContext(LogResourceCode.DistributionCodes.POST_DISTRIBUTION_PLUGIN_FAILED, new Object[]{className}), e);
            }
            if ( LOG.isErrorEnabled() )
            {
                LOG.error("Plugin failed to load.");
                StringWriter stackTrace = new StringWriter();
                e.printStackTrace(new PrintWriter(stackTrace));
                LOG.error(stackTrace.toString());
            }
            throw new PublishingException.DistributionCompeletePluginClassNotFound(className);
        }
        catch(Exception exp)
        {
            if(adminLog.isErrorEnabled())
            {
                adminLog.error(new LogContext(LogResourceCode.DistributionCodes.POST_DISTRIBUTION_PLUGIN_FAILED, new Object[]{className}), exp);
            }
            if ( LOG.isErrorEnabled() )
            {
                LOG.error("Plugin failed to load.");
                StringWriter stackTrace = new StringWriter();
                exp.printStackTrace(new PrintWriter(stackTrace));
                LOG.error(stackTrace.toString());
            }
            // clazz is null if Class.forName itself failed with a non ClassNotFoundException,
            // which would throw here.
            throw new PublishingException.DistributionCompeletePluginClassError(clazz.getName());
        }

        // the plugin gets copies of the publication and scopeBatch,
        // held in a separate IInfoObjects collection.
        IInfoObjects tempInfoObjColl = infoStore.newInfoObjectCollection();

        // The plugin gets copies held in a separate collection, so its edits do not touch the
        // objects this class commits.
        IPublication publicationCopy = (IPublication)tempInfoObjColl.copy( publication, 0 );
        IScopeBatch scopeBatchCopy = (IScopeBatch)tempInfoObjColl.copy( scopeBatch, 0 );

        DistributionCompleteContext context = new DistributionCompleteContext(infoStore, publicationCopy, scopeBatchCopy, adminLog);
        if(options != null)
        {
            context.setOptions(options);
        }
        PerformanceLoggingTimer timer = PerformanceLoggingTimer.startTimer( "Post-distribution action \"" + className + "\" [Publication ID: "
            + publication.getID() + " , scope batch ID: " + scopeBatch.getID() + "]");
        boolean success = plugin.onDistributionComplete(context);
        timer.stop();

        return success;
    }
    
    
    /**
     * For a given Scope Batch, return a map of the BusinessObjects principals 
     * (users) in the list of scopes.
     * 
     * @param infoStore the infostore to use for queries
     * @param scopeBatch a Scope Batch that represents a series of recipients
     * @param redistributionHelper the redistribution helper used to skip scopes
     *                             that are not rerun
     * @param adminLog the admin logger
     * @return A mapping of user ID (Integer) to user information.  An empty Map is
     *         returned if no scopes are defined in the ScopeBatch.
     * @throws SDKException if there are problems talking to the BO server
     */
    private static Map<Integer, DistributionUserInfo> getBOEPrincipalsInfo(IInfoStore infoStore, IScopeBatch scopeBatch, IRedistributionHelper redistributionHelper,
                                                                           ILogger adminLog) throws SDKException
    {
        // defines how many user per query to process when generating boeUserInfo
        final int MAXUSERNUMBERINAQUERY = 10000;
        
        Map<Integer, DistributionUserInfo> boeUserInfo = new HashMap<Integer, DistributionUserInfo>();
        IScopeBatchScopes scopes = scopeBatch.getScopes();
        if( scopes != null && scopes.size() > 0 )
        {
            for( int scopeCount = 0; scopeCount < scopes.size(); scopeCount++ )
            {
               IScopeBatchScope scopeBatchScope = scopes.getScope(scopeCount);
               if(redistributionHelper.isRedistributionJob() && !redistributionHelper.checkRerunScope(scopeBatchScope))
               {
                  //Not in redistribution scope. so not deliver it.
                  continue;
               }

               IScopePrincipals principals = scopeBatchScope.getPrincipals(); 
                
               if(principals != null && principals.size() > 0)                
               {
                  int principalsCount = principals.size();
                  
                  // the principals are queried in batches of at most MAXUSERNUMBERINAQUERY IDs
                  int numberOfBatch = principalsCount / MAXUSERNUMBERINAQUERY ;
                  // Rounds up so a partial last batch is still queried; 25000 principals give
                  // 25000 / 10000 = 2 plus 1 for the remainder, three batches.
                  if( (principalsCount % MAXUSERNUMBERINAQUERY) > 0 ) numberOfBatch++;
                  for( int i = 0; i < numberOfBatch ; i++ )
                  {
                     // The leading space joins this clause to the select list, which ends in a
                     // space only before the FROM table name.
                     StringBuffer whereBuffer = new StringBuffer(" WHERE SI_ID in ("); // don't remove the space !!!!
                     int jStart = i * MAXUSERNUMBERINAQUERY;
                     int jEnd   = (i+1) * MAXUSERNUMBERINAQUERY;
                     // Clamps the last batch; for 25000 principals batch 2 covers indexes 20000 to
                     // 24999.
                     if( jEnd >= principalsCount ) 
                     {
                        jEnd = principalsCount;
                     }
                     for(int j = jStart; j < jEnd ; j++)
                     {
                         if( j == jStart ) 
                         {
                            whereBuffer.append(principals.getPrincipalID(j));
                         }
                         else 
                         {
                            whereBuffer.append("," + principals.getPrincipalID(j) );
                         }
                     }
                     whereBuffer.append(")");
                     StringBuffer sbQuery = new StringBuffer("select TOP ");
                     sbQuery.append(MAXUSERNUMBERINAQUERY);
                     sbQuery.append(" SI_ID, SI_EMAIL_ADDRESS, SI_USERFULLNAME, SI_NAME from CI_SYSTEMOBJECTS "); // don't remove the space  !!!
                     sbQuery.append(whereBuffer); // don't add a space since whereBuffer starts with ' WHERE'
                     sbQuery.append(" order by SI_ID");// don't add a space !!!
                     if(LOG.isDebugEnabled())
                     {
                        LOG.debug("Query for getting principal information: " + sbQuery.toString());
                     }
                     IInfoObjects userObjs = infoStore.query(sbQuery.toString()) ;
                     
                     // loop on resultset for this batch and construct the BoeUserInfo
                     for(int j = 0; j < userObjs.size(); j++)
                     {
                        IUser user = (IUser)userObjs.get(j);
                        String fullName;
                        try
                        {
                            fullName = user.getFullName();
                        }
                        catch(SDKException.PropertyNotFound pNotFound)
                        {
                            // a missing property is not an error here
                            fullName =  null;
                        }
                        
                        String emailAddress;
                        try
                        {
                           emailAddress = user.getEmailAddress();
                        }
                        catch(SDKException.PropertyNotFound pNotFound)
                        {
                           // a missing property is not an error here
                           emailAddress =  null;
                        }
                        
                        boeUserInfo.put(
                                        Integer.valueOf( user.getID() ), 
                                        new DistributionUserInfo(user.getTitle(), 
                                        emailAddress,
                                        fullName,
                                        user.getID()));
                     } // for(int j = 0; j < userObjs.size(); j++)
                  } // for( int i = 0; i < numberOfBatch ; i++ )
               } // if(principals != null && principals.size() > 0)
               else
               {
                  if ( LOG.isWarnEnabled() )
                  {
                     LOG.warn( "Could not find any pricipal in the " +
                               "ScopeBatchScope." );
                  }
               }
            }//for( int scopeCount = 0; scopeCount < scopes.size(); scopeCount++ )
        }
        return boeUserInfo;
    }
    
    /**
     * For a scope, a map of BusinessObjects principals, and a helper to determine
     * what users should be included when the scope batch is a redistribution job,
     * return a single list of users based on the dynamic recipients defined and
     * the BusinessObjects principals.
     *
     * @param scopeBatchScope an IScopeBatchScope object that represents a scope of interest
     * @param scopeBatchBOEUsers the user list of principals by user ID
     * @param redistributionHelper the redistribution helper, which helps determine
     *        the users to return in this scope
     * @return a list of users to Schedule to
     * @throws SDKException if there are any problems talking to the server.
     */
   private static List<DistributionUserInfo> getScopeUserInfos(IScopeBatchScope scopeBatchScope,
                                                               Map<Integer, DistributionUserInfo> scopeBatchBOEUsers,
                                                               IRedistributionHelper redistributionHelper)
   throws SDKException
   {
      // create a list of users: the dynamic recipients first, then the principals
      List<DistributionUserInfo> userInfos = new ArrayList<DistributionUserInfo>();
      
      IDynamicRecipientInfos recipients =
                             scopeBatchScope.getDynamicRecipientInfos();
      if ( recipients != null )
      {
         for ( int i = 0; i < recipients.size(); i++ )
         {
            IDynamicRecipientInfo recipient =
                           recipients.getProfileValue( i );
            // Dynamic recipients come first in the list, then principals, each filtered on
            // redistribution.
            if(redistributionHelper.isRedistributionJob() && !redistributionHelper.isRerunForRecipient(recipient.getIdentifyName()))
            {
               //Not in redistribution scope. so not deliver it.
               continue;
            }
            DistributionUserInfo newInfo = new DistributionUserInfo(
                                                   recipient.getIdentifyName(),
                                                   recipient.getRecipientEmail(),
                                                   recipient.getRecipientFullName(),
                                                   recipient.getEnterpriseUserID());
            userInfos.add(newInfo);
         }
      }

      // now repeat for principals (static users)
      IScopePrincipals principals = scopeBatchScope.getPrincipals();
      if ( principals != null )
      {
         int numPrincipals = principals.size();
         for ( int j = 0; j < numPrincipals; j++ )
         {
            int id = principals.getPrincipalID( j );
            if(redistributionHelper.isRedistributionJob() && !redistributionHelper.isRerunForPrincipal(String.valueOf(id)))
            {
               //Not in redistribution scope. so not deliver it.
               continue;
            }
            // Yields null when the principal was not found by the principal query, so the list may
            // hold null entries; callers that read user fields from it would then fail.
            userInfos.add( scopeBatchBOEUsers.get( Integer.valueOf(id) ) );
         }
      }
      return userInfos;
   }

   /**
    * This method identifies if the email message of the first SMTP destination contains placeholders or not.
    * @param infoStore - The I.S. to do the search for the destination plugin
    * @param publicationDestions - IDestinations object, contains all the destinations in the publication
    * @return Boolean
    * @throws SDKException
    * @throws PublishingException
    */
   private boolean smtpMessageContainsPlaceholders(IInfoStore infoStore,
         IDestinations publicationDestions) throws SDKException,
         PublishingException
   {
      for ( int i = 0; i < publicationDestions.size(); i++ )
      {
         IDestination destination = (IDestination)publicationDestions.get(i);
         if ( destination.getName().equals("CrystalEnterprise.Smtp") )             
         {
            final IDestinationPlugin smtpPlugin = getDestinationPlugin( infoStore, "CrystalEnterprise.Smtp" );
            IProperties destProps = destination.properties().getProperties( PropertyIDs.SI_DEST_SCHEDULEOPTIONS );
            final PropertyBag smtpPluginProps =
                        (PropertyBag) smtpPlugin.properties().getProperties( PropertyIDs.SI_DEST_SCHEDULEOPTIONS, true );
            if(destProps != null)
            {
               smtpPluginProps.putAllWithoutEncryption(destProps);
            }
                
            ISMTPOptions smtpOptions = (ISMTPOptions) smtpPlugin.getScheduleOptions();
            
            List<String> ignoreThesePlaceholders = new ArrayList<String>();
            ignoreThesePlaceholders.add(PlaceholderHelper.PlaceholderConstants.SI_DOCUMENT_HTML_CONTENT);
            // The HTML content placeholder is ignored because it is filled with the MHTML
            // document, not per recipient; only the first SMTP destination is examined.
            if(PlaceholderHelper.containsPlaceholders(smtpOptions.getMessage(), PlaceholderHelper.PlaceholderConstants.FLAG_EMAIL_BODY, ignoreThesePlaceholders))
            {
               return true;
            }
            else
            {
               return false;
            }
         }
      }
      return false;
   }
}
