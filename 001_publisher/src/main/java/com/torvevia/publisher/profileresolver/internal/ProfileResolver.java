package com.torvevia.publisher.profileresolver.internal;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.InfoStoreAdaptor;
import com.torvevia.publisher.distribution.OpenDocHelper;
import com.torvevia.publisher.dynamicrecipients.DataProviderHelper;
import com.torvevia.publisher.dynamicrecipients.IDataProvider;
import com.torvevia.publisher.dynamicrecipients.Internal.DataProviderContext;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.processing.IProcessingHelper;
import com.torvevia.publisher.processing.IRedistributionHelper;
import com.torvevia.publisher.profileresolver.resolutionengine.RedistributionEngine;
import com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients.DynamicRecipientProfileResolutionEngine;
import com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients.EnterpriseRecipientProfileResolutionEngine;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerInfo;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlers;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.internal.CEFactory;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class does the actual profile resolution: enterprise recipients are
 * resolved by the enterprise resolution engine, and dynamic recipients are
 * read from a custom data provider. The main objective of this class is to
 * create the IScopeBatch objects per recipient.
 */
public class ProfileResolver
{
    private static ILogger LOG = LoggerManager
                                       .getLogger(ProfileResolver.class);

    public static final long NO_RECIPIENT_LIMIT = -1;
    
    /**
     * Call Resolution engine for all needed information. The engine generate
     * scopeBatchBO.
     * 
     * @param publicationInstance the publication instance to resolve
     * @param sSession security session
     * @param serverSession server security session
     * @param processHelper processHelperBO
     * @param redistributionHelper Redistribution helper
     * @param adminLog logger instance.
     * @return true if all is well. false otherwise.
     * @throws PublishingException
     */
    public static boolean doProfileResolver(IPublication publicationInstance,
                                            ISecuritySession sSession,
                                            ISecuritySession serverSession,
                                            IProcessingHelper processHelper,
                                            IRedistributionHelper redistributionHelper,
                                            ILogger adminLog)
        throws PublishingException
    {
        // create InfoStore object.
        IInfoStore infoStore = null;
        IInfoStore serverInfoStore = null;
        IDataProvider dDataProvider = null;
        // before doing the profile resolution reset the view URL cache in the
        // OpenDocHelper.
        OpenDocHelper.clearViewerURLCache();
        // The limit is read before the session is checked. getMaxRecipients copes with its own SDK
        // errors by returning NO_RECIPIENT_LIMIT.
        long recipientLimit = getMaxRecipients(sSession);
        boolean hasReachedRecipientLimit = false;
        try
        {
            // check if security session is valid.
            if (sSession == null)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("Session is not valid");
                }
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(new LogContext(LogResourceCode.CommonCodes.INVALID_INFOSTORE));
                }
                throw new PublishingException.InvalidInfoStore();
            }
            boolean catchException = false;
            // create info store objects.
            try
            {
                infoStore = SDKHelper.createInfoStore(sSession);
                serverInfoStore = SDKHelper.createInfoStore(serverSession);
            }
            catch (SDKException sdkExp)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error(
                              "An exception was caught while creating InfoStore.",
                              sdkExp);
                }
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(new LogContext(LogResourceCode.CommonCodes.INVALID_INFOSTORE), sdkExp);
                }
                catchException = true;
            }

            // check if InfoStore is valid.
            if ((catchException) || (infoStore == null))
            {
                // The "not valid" lines are written only for a null store. For an SDK exception,
                // the exception was already logged when it was caught.
                if (LOG.isErrorEnabled() && infoStore == null)
                {
                    LOG.error("InfoStore is not valid");
                    if (adminLog.isErrorEnabled())
                    {
                        adminLog.error(new LogContext(LogResourceCode.CommonCodes.INVALID_INFOSTORE));
                    }
                }
                throw new PublishingException.InvalidInfoStore();
            }

            // check if publicationInstance is valid.
            if (publicationInstance == null)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error("publicationInstance is not valid");
                }
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_PUBLICATION_INSTANCE, null));
                }
                throw new PublishingException.InvalidPublicationInstance(null);
            }
            
            // Check whether the user have view rights on all the principals and
            // profiles specified in the publication
            if (!checkViewRightOnPrincipalsAndProfiles(publicationInstance, redistributionHelper, infoStore, adminLog))
            {
                // Update the publication with Profile Resolution Status
                publicationInstance.getPublicationState().setProfileResolutionStatus(2);
                publicationInstance.save();
                return false;
            }
            else
            {
                // The adaptor wraps both the user store and the server store, so the engines can
                // use either one through the same object.
                final IAdaptableInfoStore adaptableInfoStore = new InfoStoreAdaptor(
                        infoStore, serverInfoStore);
                // Create Scope batch starter
                ScopeBatchStarter scopeBatchStarter = new ScopeBatchStarter(publicationInstance, adaptableInfoStore, processHelper, adminLog, redistributionHelper, sSession.getUserInfo().getUserID());

                RedistributionEngine redistributionResolverEngine = null;
                // If this is a redistribution job then first create redistribution scopes.
                if ((redistributionHelper.isRedistributionJob()) && (!redistributionHelper.isFailureRetryJob()))
                {
                    try
                    {
                        // create the redistribution engine and let it do its
                        // job.
                        redistributionResolverEngine = new RedistributionEngine(
                                                                                publicationInstance, infoStore,
                                                                                adminLog, redistributionHelper, scopeBatchStarter);
                        // If re-run scope batch fails, we need to treat it as
                        // a failure.
                        if (!redistributionResolverEngine.rerunScopeBatch())
                        {
                            return false;
                        }
                    }
                    catch (SDKException sdkExp)
                    {
                        if (adminLog.isErrorEnabled())
                        {
                            adminLog.error(
                                    new LogContext(LogResourceCode.ProfileResolutionCodes.REDISTRIBUTION_FAILED, null), sdkExp);
                        }
                        throw new PublishingException.SDKException(sdkExp);
                    }
                    catch (PublishingException publishingExp)
                    {
                        if (adminLog.isErrorEnabled())
                        {
                            adminLog.error(
                                    new LogContext(LogResourceCode.ProfileResolutionCodes.REDISTRIBUTION_FAILED, null),
                                    publishingExp);
                        }
                        throw publishingExp;
                    }                
                }
                else
                {
                // A failure-retry job skips the redistribution engine and instead restarts every
                // scope batch of this instance whose processing status is not 3. It then falls
                // through to normal enterprise and dynamic resolution.
                if (redistributionHelper.isFailureRetryJob())
                {
                    // Get all scope batches which have status as failure (or
                    // other states except completedWithSuccess) and re-submit
                    // them to be processed.
                    String whereStr = "SI_PARENTID = "
                        + publicationInstance.getID() + " AND SI_KIND ='"
                        + "ScopeBatch"
                        + "' AND SI_PUBLICATION_LAST_STATE.SI_PROCESSING_STATUS != "
                        + 3;

                    IInfoObjects objs = null;
                    // Results come in pages of 10000. A page of exactly 10000 triggers one more
                    // query, which may come back empty. A shorter page ends the loop.
                    do
                    {
                        objs = SDKHelper.queryNextBatchOfObjects(infoStore, "SI_ID FROM CI_INFOOBJECTS",
                                whereStr, objs,
                                SDKHelper.TOP_N.TENTHOUSAND);
                        for (int scopeBatchObjIndex = 0; scopeBatchObjIndex < objs
                            .size(); scopeBatchObjIndex++)
                        {
                            IScopeBatch scopeBatch = (IScopeBatch) objs
                                .get(scopeBatchObjIndex);
                            // Only the ID is passed on. The starter does its own loading and
                            // processing of the scope batch.
                            scopeBatchStarter.startProcessingPOJO(scopeBatch.getID());
                        }
                    }
                    while (objs.size() >= SDKHelper.TOP_N.TENTHOUSAND);
                }

                // Now call the profile resolution engine to resolve any new
                // recipients.
                try
                {
                    // Create the enterprise user profile resolution engine and
                    // let it do its job.
                    final EnterpriseRecipientProfileResolutionEngine enterpriseResolverEngine = new EnterpriseRecipientProfileResolutionEngine(publicationInstance,
                                        adminLog, redistributionHelper, scopeBatchStarter, adaptableInfoStore);
                    enterpriseResolverEngine.createPrincipalScopes(recipientLimit);
                }
                catch (SDKException sdkExp)
                {
                    publicationInstance.getPublicationState().setProfileResolutionStatus(2);
                    publicationInstance.save();
                    throw new PublishingException.SDKException(sdkExp);
                }
                catch (PublishingException publishingExp)
                {
                    publicationInstance.getPublicationState().setProfileResolutionStatus(2);
                    publicationInstance.save();
                    throw publishingExp;
                }
                // Only do dynamic resolution if resolution is not already marked as successful.
                if (publicationInstance.getPublicationState().getProfileResolutionStatus() != 1)
                {
                    Locale locale = null;
                    // If the user has no locale property, the JVM default locale is used for the
                    // provider context.
                    try
                    {
                        locale = sSession.getUserInfo().getLocale();
                    }
                    catch (SDKException.PropertyNotFound notFound)
                    {
                        locale = Locale.getDefault();
                    }
    
                    // get the data provider
                    try
                    {
                        dDataProvider = getDataProvider(publicationInstance,
                                                        adminLog);
                    }
                    catch (PublishingException.DataProviderClassNotFound classNotFoundexp)
                    {
                        if (LOG.isErrorEnabled())
                        {
                            LOG.error(
                                      "Provided class name in PublicationEventHandlers is not correct.",
                                      classNotFoundexp);
                        }
                        if (adminLog.isErrorEnabled())
                        {
                            adminLog.error(
                                    new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_EVENT_HANDLER),
                                    classNotFoundexp);
                        }
                            throw classNotFoundexp;
                    }
                    catch (PublishingException exp)
                    {
                        if (LOG.isErrorEnabled())
                        {
                            LOG.error("execute DataProvider failed.", exp);
                        }
                        if (adminLog.isErrorEnabled())
                        {
                            adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.EVENT_EXECUTION_ERROR), exp);
                        }
                        throw exp;
                    }
    
                    // A null provider means the publication has no SI_ON_READ_RECIPIENTS handler.
                    // Only the enterprise recipients are then resolved.
                    if (dDataProvider != null)
                    {
                        // call the DataProvider and get data back.
                        ResultSet resultSetData = null;
                        try
                        {
                            try
                            {
                                resultSetData = getDynamicRecipientsData(
                                                                         dDataProvider, publicationInstance,
                                                                         sSession, adminLog, locale,
                                                                         scopeBatchStarter);
                            }
                            catch (PublishingException.DataProviderClassNotFound classNotFoundexp)
                            {
                                if (LOG.isErrorEnabled())
                                {
                                    LOG.error(
                                              "Provided class name in PublicationEventHandlers is not correct.",
                                              classNotFoundexp);
                                }
                                if (adminLog.isErrorEnabled())
                                {
                                    adminLog.error(
                                            new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_EVENT_HANDLER),
                                            classNotFoundexp);
                                }
                                throw classNotFoundexp;
                            }
                            catch (PublishingException exp)
                            {
                                if (LOG.isErrorEnabled())
                                {
                                    LOG.error(
                                              "execute DataProvider failed.",
                                              exp);
                                }
                                if (adminLog.isErrorEnabled())
                                {
                                    adminLog.error(
                                            new LogContext(LogResourceCode.ProfileResolutionCodes.EVENT_EXECUTION_ERROR),
                                            exp);
                                }
                                throw exp;
                            }
    
                            // check if result set has valid data or not.
                            if (resultSetData != null)
                            {
                                if (LOG.isInfoEnabled())
                                {
                                    LOG
                                            .info("Resolve dynamic recipients scopes started");
                                }
                                // create the dynamic user profile resolution
                                // engine and let it do its job.
                                
                                try
                                {
                                    // Recipients already started by an earlier run are counted so
                                    // the dynamic engine can apply the recipient limit to the
                                    // running total rather than to this run alone.
                                    final long alreadyStartedRecipients = publicationInstance.getPublicationState().getStartedRecipients().size();
                                    final DynamicRecipientProfileResolutionEngine dynamicResolverEngine = new DynamicRecipientProfileResolutionEngine(publicationInstance,
                                            adminLog, scopeBatchStarter);

                                    dynamicResolverEngine.createDynamicScopes(
                                            resultSetData, recipientLimit,
                                            alreadyStartedRecipients);
                                }
                                catch (PublishingException pubExp)
                                {
                                    //If enterprise user mapping error then the profile resolution is failed. So update it.
                                    if ((pubExp instanceof PublishingException.BadEnterpriseUserMapping) || (pubExp instanceof PublishingException.EnterpriseUserMappingConflict))
                                    {
                                        publicationInstance.getPublicationState().setProfileResolutionStatus(4);
                                        publicationInstance.save();
                                    }
                                    throw pubExp;
                                }
                                catch (SQLException sqlExp)
                                {
                                    publicationInstance.getPublicationState().setProfileResolutionStatus(2);
                                    publicationInstance.save();
                                    throw new PublishingException.DataProviderSQLException(sqlExp);
                                }
                                catch (SDKException sdkExp)
                                {
                                    publicationInstance.getPublicationState().setProfileResolutionStatus(2);
                                    publicationInstance.save();
                                    throw new PublishingException.SDKException(sdkExp);
                                }

                                if (LOG.isInfoEnabled())
                                {
                                    LOG
                                            .info("Resolve dynamic recipients scopes ended");
                                }
                            }
                        }
                        finally
                        {
                            if (resultSetData != null)
                            {
                                try
                                {
                                    resultSetData.close();
                                }
                                catch (SQLException e)
                                {
                                    LOG.warn("Closing result set failed", e);
                                }
                            }
                        }
                    }
                }
                }
            } // No view rights exceptions on publication specific objects.

            // The state's own flag decides the final status. If the limit was hit, the
            // started-recipients list is kept so a later run can continue from it, and status 2 is
            // saved. Otherwise the list is cleared and status 1 is saved.
            hasReachedRecipientLimit = publicationInstance.getPublicationState().hasReachedRecipientLimit();
            if (!hasReachedRecipientLimit)
            {
                // Finished resolving all recipients. Now cleanup the persistent
                // data required for re-running profile resolution for
                // redistribution.
                publicationInstance.getPublicationState().getStartedRecipients().clear();
                publicationInstance.getPublicationState().setProfileResolutionStatus(1);
            }
            else
            {
                // The recipient limit was reached, so profile resolution is
                // not complete.
                publicationInstance.getPublicationState().setProfileResolutionStatus(2);
            }
            publicationInstance.save();
        }
        catch (SDKException sdkExp)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error(
                          "A SDKException was caught while doing profile resolution",
                          sdkExp);
            }
            if (adminLog.isErrorEnabled())
            {
                adminLog.error(new LogContext(LogResourceCode.CommonCodes.SDK_ERROR), sdkExp);
            }
            throw new PublishingException.SDKException(sdkExp);
        }
        finally
        {
            if (dDataProvider != null)
            {
                try
                {
                    dDataProvider.close();
                }
                catch (Exception ddExp)
                {
                    LOG.warn(
                             "caught exception while closing data provider",
                             ddExp);
                }
            }
        }
        //if limit has been reached then return false
        return !hasReachedRecipientLimit;
    }

    /**
     * Returns the data provider from publicationEventHandler.
     * 
     * @param publicationInstance IPublication.
     * @param adminLog logger instance.
     * @return IDataProvider object.
     * @throws SDKException
     * @throws PublishingException
     */
    private static IDataProvider getDataProvider(IPublication publicationInstance,
                                                 ILogger adminLog)
        throws SDKException, PublishingException
    {
        // get the data provider from publication
        IPublicationEventHandlers handlers = publicationInstance
            .getPublicationEventHandlers();
        IPublicationEventHandler handler = handlers
            .getPublicationEventHandler(PropertyIDs.SI_ON_READ_RECIPIENTS);
        // A missing or empty handler list means there is no dynamic data, and the method returns
        // null. Only the first handler info is used.
        if ((handler != null) && (!handler.isEmpty()))
        {
            IPublicationEventHandlerInfo handlerInfo = (IPublicationEventHandlerInfo) handler
                .get(0);
            // A null first entry is a configuration error. Status 2 is saved before the exception
            // so the publication records the failure.
            if (handlerInfo == null)
            {
                publicationInstance.getPublicationState().setProfileResolutionStatus(2);
                publicationInstance.save();
                if (LOG.isErrorEnabled())
                {
                    LOG.error("no PublicationEventHandlerInfo set");
                }
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(
                                   new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_EVENT_HANDLER, null));
                }
                throw new PublishingException.InvalidEventHandler();
            }
            String className = handlerInfo.getPluginClassName();
            // A null class name is thrown without saving a status.
            if (className == null)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG
                        .error("missing className from PublicationEventHanlderInfo");
                }
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(
                                   new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_EVENT_HANDLER, new Object[]{className}));
                }
                throw new PublishingException.InvalidClassName(className);
            }

            try
            {
                // Create an instance of this class
                return DataProviderHelper.getDataProvider(className);
            }
            catch (PublishingException pubExp)
            {
                throw pubExp;
            }
            catch (Exception exp)
            {
                if (LOG.isErrorEnabled())
                {
                    LOG
                        .error(
                               "An exception was caught while fetching data from data provider.",
                               exp);
                }
                if (adminLog.isErrorEnabled())
                {
                    adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.EVENT_EXECUTION_ERROR), exp);
                }
                throw new PublishingException.GenericException(exp);

            }
        }
        else
        {
            if (LOG.isInfoEnabled())
            {
                LOG
                    .info("SI_ON_READ_RECIPIENTS event is not set in PublicationEventHanlder. no dynamic recipient data");
            }
        }
        return null;
    }

    /**
     * get the data from data provider based on the document instance.
     * 
     * @param ddProvider IDataProvider object.
     * @param publicationInstance IPublication
     * @param sSession security session.
     * @param adminLog logger instance.
     * @param locale user's locale information.
     * @param scopeBatchStarter will cleanly start scope batch processing
     * @return the recipients ResultSet.
     * @throws SDKException
     * @throws PublishingException
     */
    private static ResultSet getDynamicRecipientsData(IDataProvider ddProvider,
                                                      IPublication publicationInstance,
                                                      ISecuritySession sSession, ILogger adminLog,
                                                      Locale locale, ScopeBatchStarter scopeBatchStarter)
        throws SDKException, PublishingException
    {
        IPublicationEventHandlers handlers = publicationInstance
            .getPublicationEventHandlers();
        IPublicationEventHandler handler = handlers
            .getPublicationEventHandler(PropertyIDs.SI_ON_READ_RECIPIENTS);
        // The caller only reaches this method after getDataProvider returned a provider, so the
        // handler and its first entry are known to be present.
        IPublicationEventHandlerInfo handlerInfo = (IPublicationEventHandlerInfo) handler
            .get(0);

        // The provider gets an enterprise session built from the user's security session, so it
        // runs with that user's rights.
        IEnterpriseSession eSession = CEFactory.getFactory().makeSession(
                                                                         sSession);
        boolean useInstance = false;
        // create DataProviderContext object using handlerInfo calss.
        DataProviderContext dpContext = new DataProviderContext(locale);
        // check for instance document ID
        int id = handlerInfo.getDynamicDataDocumentInstanceID();
        // A zero stored instance ID, or a resolution status of 4 (the value set after an
        // enterprise user mapping error), makes the provider read from the document ID instead,
        // and the stored instance ID is reset to 0 before the provider runs.
        if (id == 0 || 
                publicationInstance.getPublicationState().getProfileResolutionStatus() == 4)
        {
            // get dataProviderDoc ID
            id = handlerInfo.getDynamicDataDocumentID();
            handlerInfo.setDynamicDataDocumentInstanceID(0);
        }
        else
        {
            useInstance = true;
        }
        // set instance document object into context object.
        dpContext.setPublicationInstanceID(publicationInstance.getID());
        dpContext.setDocumentID(id);
        dpContext.setEnterpriseSession(eSession);
        dpContext.setGenericParameter(handlerInfo.getGenericParameter());

        dpContext.setSourceName(handlerInfo.getSourceName());

        try
        {
            ResultSet resultSet = ddProvider.getRecipients(dpContext);
            // check if we need to save instance document or not.
            if ((id != dpContext.getDocumentID()))
            {
                handlerInfo
                    .setDynamicDataDocumentInstanceID(dpContext.getDocumentID());
                useInstance = true;
            }
            // The provider goes to the scope batch starter only when the data came from the
            // document itself (no stored or newly produced instance) and a result set was
            // returned.
            if ((!useInstance) && (resultSet != null))
            {
                scopeBatchStarter.setDataProvider(ddProvider);
            }
            return resultSet;
        }
        catch (PublishingException pubExp)
        {
            throw pubExp;
        }
        catch (Exception exp)
        {
            if (LOG.isErrorEnabled())
            {
                LOG
                    .error(
                           "An exception was caught while fetching data from data provider.",
                           exp);
            }
            if (adminLog.isErrorEnabled())
            {
                adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.EVENT_EXECUTION_ERROR), exp);
            }
            throw new PublishingException.GenericException(exp);
        }
    }

    /**
     * Returns the number of recipients publications should be limited to.
     * 
     * @param sSession
     * 
     * @return The maximum number of recipients allowed. A value of -1 indicates
     *         no maximum.
     */
    private static long getMaxRecipients(final ISecuritySession sSession)
    {
        try
        {
            final IEnterpriseSession eSession = CEFactory.getFactory().makeSession(sSession);
            final IProperties props = eSession.getSystemInfoProperties();
            final Property prop = (Property)props.getProperty(CePropertyID.SI_PUBLICATION_RECIPIENT_LIMIT);
            // A missing property means no limit. Any other value, including a negative one, is
            // returned as is and passed to the engines.
            if (prop == null)
            {
                return NO_RECIPIENT_LIMIT;
            }
            else
            {
                return prop.getLong();
            }
        }
        catch (SDKException se)
        {
            LOG.error("Failed to retrieve publication recipinet limit. It is assumed that no limit is set.");
            return NO_RECIPIENT_LIMIT;
        }
    }
    
    /**
     * Checks whether the User have View rights on specified collection of CMS objects
     * @param idsToCheck the Collection of ids to check view rights for
     * @param logResourceCode The resource code to be used for logging in the logs
     * @param infoStore infoStore
     * @param adminLog logger
     * @throws SDKException 
     * @return True if the user has view rights on all the objects, false otherwise
     */
    private static boolean checkViewRightOnObjects(final Collection idsToCheck, final String logResourceCode, final IInfoStore infoStore, final ILogger adminLog) throws SDKException
    {
        boolean allObjectsFound = true;
        // check if the infoStore can see all the given objects
        if (idsToCheck != null && idsToCheck.size() > 0)
        {
            // query InfoStore for Objects.
            final String where = "SI_ID in (" + SDKHelper.buildIDList(idsToCheck) + ")";
            
            HashSet<Integer> foundIDs = new HashSet<Integer>();
            IInfoObjects foundObjects = null;
            do
            {
                foundObjects = SDKHelper.queryNextBatchOfObjects(infoStore, "SI_ID FROM CI_SYSTEMOBJECTS", where, foundObjects, SDKHelper.TOP_N.TENTHOUSAND);
                
                for (Iterator it = foundObjects.iterator(); it.hasNext(); )
                {
                    IInfoObject foundObject = (IInfoObject) it.next();
                    foundIDs.add(foundObject.getID());
                }
            } while (foundObjects.size() >= SDKHelper.TOP_N.TENTHOUSAND);
                // now find ids that are not in the found objects
                // collection, that means user has NO VIEW
                // rights
            for (Iterator it = idsToCheck.iterator(); it.hasNext(); )
            {
                // The IDs are expected to be Integer values. Any other element type fails this
                // cast with ClassCastException.
                final Integer idToCheck = (Integer) it.next();
                if (!foundIDs.contains(idToCheck))
                {
                    if (adminLog.isErrorEnabled())
                    {
                        adminLog.error(
                                       new LogContext(logResourceCode, new Object[]
                                       {
                                           idToCheck
                                       }));
                    }
                    allObjectsFound = false;
                }
            }
        }
        return allObjectsFound;
    }

    /**
     * Checks whether User have View rights for the Argument collections of CMS
     * objects
     * 
     * @param publication
     * @param redistributionHelper
     * @param infoStore
     * @param adminLog
     * @throws SDKException
     * @return true if the user has view rights on all the objects, false otherwise.
     */
    private static boolean checkViewRightOnPrincipalsAndProfiles(final IPublication publication,
                                                              final IRedistributionHelper redistributionHelper,
                                                              final IInfoStore infoStore,
                                                              final ILogger adminLog) throws SDKException
    {
        boolean successful = true;

        // If this is not redistribution then check for view rights on publication specified Principals else
        // Check for view rights on re-run principals.
        if (!redistributionHelper.isRedistributionJob())
        {
            // The &= operator keeps running every check after a failure, so all missing rights end
            // up in the log in one run.
            successful &= checkViewRightOnObjects(publication.getPrincipals(), LogResourceCode.ProfileResolutionCodes.NO_VIEW_RIGHT_ON_ENTERPRISE_RECIPIENT, infoStore, adminLog);
        }
        else
        {
            successful &= checkViewRightOnObjects(publication.getPrincipalsReRun(), LogResourceCode.ProfileResolutionCodes.NO_VIEW_RIGHT_ON_ENTERPRISE_RECIPIENT, infoStore, adminLog);
        }

        // Check for view rights on the exclude principals (can be empty) specified in the publication
        successful &= checkViewRightOnObjects(publication.getExcludedPrincipals(), LogResourceCode.ProfileResolutionCodes.NO_VIEW_RIGHT_ON_EXCLUDED_ENTERPRISE_RECIPIENT, infoStore, adminLog);

        // Check for view rights on the user profiles (can be empty) specified in the publication
        successful &= checkViewRightOnObjects(publication.getProfiles(), LogResourceCode.ProfileResolutionCodes.NO_VIEW_RIGHT_ON_PROFILE, infoStore, adminLog);

        return successful;
    }
}
