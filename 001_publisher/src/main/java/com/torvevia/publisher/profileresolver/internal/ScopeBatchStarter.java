/*
 * Builds one ScopeBatch info object per call from resolved recipient scopes, commits it with the
 * publication, then re-reads it by ID and hands it to the processing helper. Dynamic recipients
 * arrive as recipient rows grouped by personalization data, and enterprise recipients as principal
 * IDs grouped by per-document profile values. Both creation paths set the same base properties,
 * record progress in the publication state, and pass the batch and the publication to one commit
 * call. The shared last step needs a non-null processing helper and a batch the query finds;
 * otherwise it writes to both loggers and throws.
 */
package com.torvevia.publisher.profileresolver.internal;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.SDKHelper2;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClauseBuilder;
import com.torvevia.publisher.dynamicrecipients.IDataProvider;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.processing.IProcessingHelper;
import com.torvevia.publisher.processing.IRedistributionHelper;
import com.torvevia.publisher.processing.JobHelper;
import com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients.DynamicRecipientPersonalization;
import com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients.DynamicRecipientScopeProfileValues;
import com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients.IDynamicRecipientScopeBatchCreator;
import com.torvevia.publisher.profileresolver.resolutionengine.dynamicrecipients.RecipientInfo;
import com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients.IEnterpriseRecipientScopeBatchCreator;
import com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients.MultiDocPersonalization;
import com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients.ScopeData;
import com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients.SingleDocPersonalization;
import com.torvevia.publisher.profileresolver.resolutionengine.enterpriserecipients.VariableMappingInfo;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItem;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItems;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValues;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValuesSet;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValue;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValues;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class is used to create ScopeBatch objects for ProfileResolver
 *
 */
public class ScopeBatchStarter implements IDynamicRecipientScopeBatchCreator, IEnterpriseRecipientScopeBatchCreator
{
    /**
     * Class-wide diagnostic logger; m_adminLog separately receives coded LogContext entries for
     * the same failures.
     */
    private static ILogger LOG = LoggerManager.getLogger(ScopeBatchStarter.class);

    protected final IPublication m_publication;
    protected final IAdaptableInfoStore m_infoStore;
    private final IProcessingHelper m_processHelper;
    private final ILogger m_adminLog;
    private final IRedistributionHelper m_redistributionHelper;
    /**
     * Not final and may stay null if setDataProvider is never called; it is read only when
     * processing starts and is passed on unchanged.
     */
    private IDataProvider m_dataProvider;
    /**
     * Holds the constructor's userSessionId; -1 means no owner is set, any other value is written
     * as SI_OWNERID on each batch this instance creates.
     */
    private final int m_userId;

    public ScopeBatchStarter(IPublication publication, IAdaptableInfoStore infoStore, 
            IProcessingHelper processHelper, ILogger adminLog, IRedistributionHelper redistributionHelper) 
    {
        // Delegates with -1, so batches built through this constructor get no SI_OWNERID override.
        this(publication, infoStore, processHelper, adminLog, redistributionHelper, -1);
    }

    public ScopeBatchStarter(IPublication publication, IAdaptableInfoStore infoStore, 
            IProcessingHelper processHelper, ILogger adminLog, IRedistributionHelper redistributionHelper, int userSessionId) 
    {
        m_publication = publication;
        m_infoStore = infoStore;
        m_processHelper = processHelper;
        m_adminLog = adminLog;
        m_redistributionHelper = redistributionHelper;
        m_userId = userSessionId;
    }
    
    /**
     * Must be called before either create method for the provider to reach processing, since the
     * field is read during startProcessingPOJO.
     */
    public void setDataProvider(IDataProvider dataProvider)
    {
        m_dataProvider = dataProvider;
    }

    /* (non-Javadoc)
     * @see com.torvevia.publisher.profileresolver.resolutionengine.
     * dynamicrecipients.IDynamicRecipientScopeBatchCreator
     * #createDynamicScopeBatch(java.util.Map, java.lang.String, java.lang.String)
     */
    public void createDynamicScopeBatch(Map<DynamicRecipientPersonalization, List<RecipientInfo>> finalScopes, String firstRecipient, String lastRecipient) throws SDKException, PublishingException 
    {
        // Sized for the two objects committed together: the new batch and the publication.
        List<IInfoObject> objs = new ArrayList<IInfoObject>(2);
        IInfoObject scopeBatchObject = m_infoStore.create("ScopeBatch");
        objs.add(scopeBatchObject);
        // The title uses the ID the new object already reports, so an object with ID 5123 is
        // titled "ScopeBatch5123".
        scopeBatchObject.setTitle("ScopeBatch" + scopeBatchObject.getID());
        scopeBatchObject.setParentID(m_publication.getID());
        JobHelper.setProcessingInfo(m_publication, scopeBatchObject);
        // Flags the batch as an instance object, and the keyword below hides it from the instance
        // manager.
        scopeBatchObject.properties().add(PropertyIDs.SI_INSTANCE_OBJECT, new Boolean(true), 0);
        scopeBatchObject.setKeyword(SDKHelper.HIDE_FROM_INSTANCE_MANAGER_KEYWORD);

        if (m_userId != -1)
        {
            scopeBatchObject.properties().setProperty(PropertyIDs.SI_OWNERID, m_userId);
        }

        IScopeBatch scopeBatch = (IScopeBatch) scopeBatchObject;
        // True marks a dynamic-recipient batch; generateScopeBatch sets false on the same flag.
        scopeBatch.setIsDynamicRecipientsScopeBatch(true); 
        // First and last recipient identifiers bound the slice of recipients this batch covers.
        scopeBatch.setFirstRecipient( firstRecipient );
        scopeBatch.setLastRecipient( lastRecipient );
        
        // A set keeps each enterprise name once, even when it appears for several recipients or in
        // several scopes, so the query lists it once.
        Set<String> enterpriseUserNames = new HashSet<String>();
        // check which users have an enterprise user mapped to a db user
        for( List<RecipientInfo> recipientInfos : finalScopes.values() )
        {
            for( RecipientInfo recipientInfo : recipientInfos )
            {
                String enterpriseUserName = recipientInfo.getEnterpriseUserName();
                // Null or empty names are skipped; such recipients later get no enterprise user ID
                // and cause no error.
                if (enterpriseUserName != null && enterpriseUserName.length() > 0 )
                {
                    enterpriseUserNames.add( enterpriseUserName );
                }
            }
        }
        
        // run a query to get the user ID of each enterprise user
        Map<String,Integer> userNameToUserIDMap = new HashMap<String,Integer>();
        // The user query runs only when at least one name was found, so no IN clause is built from
        // an empty set.
        if( !enterpriseUserNames.isEmpty() )
        {
            WhereClause where = WhereClauseBuilder.and( 
                    WhereClauseBuilder.equals( PropertyIDs.SI_KIND, "User" ),
                    WhereClauseBuilder.in( PropertyIDs.SI_NAME, enterpriseUserNames ));
        
            // Each matched User object is keyed by its title; if two results share a title, the
            // later put wins.
            for( IInfoObject userInfoObject : 
                 SDKHelper2.batchQuery( m_infoStore, "SI_ID, SI_NAME from CI_SYSTEMOBJECTS", where, 1000 ))
            {
                userNameToUserIDMap.put( userInfoObject.getTitle(), userInfoObject.getID() );
            }
        }
        
        // Each personalization entry becomes one scope holding that entry's recipients and its
        // personalization data rows.
        for (Entry<DynamicRecipientPersonalization, List<RecipientInfo>> entry : finalScopes.entrySet()) 
        {
            DynamicRecipientPersonalization personalization = entry.getKey();
            List<RecipientInfo> recipientInfos = entry.getValue();

            IScopeBatchScopes scopes = scopeBatch.getScopes();
            IScopeBatchScope scope = (IScopeBatchScope) scopes.add("ScopeBatch");
            // Artifact generation is switched on for every scope created here.
            scope.setGenerateArtifacts(true);
                        
            IDynamicRecipientInfos infos = scope.getDynamicRecipientInfos();
            for (RecipientInfo fromScope : recipientInfos) 
            {
                // One dynamic recipient entry is added per RecipientInfo, copying identify name,
                // email and full name.
                IDynamicRecipientInfo recipientInfo = (IDynamicRecipientInfo)infos.add();
                recipientInfo.setIdentifyName(fromScope.getIdentifyName());
                recipientInfo.setRecipientEmail(fromScope.getRecipientEmail());
                recipientInfo.setRecipientFullName(fromScope.getRecipientFullName());
                String enterpriseUserName = fromScope.getEnterpriseUserName();
                if (enterpriseUserName != null && enterpriseUserName.length() > 0 )
                {
                    // A named recipient whose name the query did not return is treated as a bad
                    // mapping rather than left unmapped.
                    Integer userID = userNameToUserIDMap.get( enterpriseUserName );

                    if( userID != null )
                    {
                        recipientInfo.setEnterpriseUserID( userID );
                    }
                    else
                    {
                        // Throwing here leaves the method before the commit below, so neither the
                        // batch nor the publication state change is committed by this call.
                        throw new PublishingException.BadEnterpriseUserMapping(recipientInfo.getIdentifyName(), enterpriseUserName);
                    }
                }
            }
                        
            IDynamicRecipientProfileValuesSet recipientData = scope.getDynamicRecipientProfileValuesSet();
            // Each personalization data row becomes one profile values entry, and every column ID
            // and value pair is added as given.
            for (DynamicRecipientScopeProfileValues srcDataValues : personalization.getPersonalizationData()) 
            {
                IDynamicRecipientProfileValues vals = (IDynamicRecipientProfileValues) recipientData.add("ScopeBatch");
                for (Entry<Integer, Object> entryB : srcDataValues.getDynamicRecipientScopeProfileValues().entrySet()) 
                {
                    Integer columnID = entryB.getKey();
                    Object srcValue = entryB.getValue();
                    vals.addNew(columnID, srcValue);
                }
            }
        }
        // The last recipient is stored in the publication state, and the publication joins the
        // same commit so that marker and the batch are committed in one call.
        m_publication.getPublicationState().setLastDynamicRecipientIdentifier(lastRecipient);
        objs.add(m_publication);
        m_infoStore.commit(objs, true, true);
        // True selects the server session query when the new batch is read back.
        startProcessingPOJO(scopeBatchObject.getID(), true);
    }

    /* (non-Javadoc)
     * @see com.torvevia.publisher.profileresolver.resolutionengine.
     * enterpriserecipients.IEnterpriseRecipientScopeBatchCreator
     * #generateScopeBatch(java.util.Map, java.lang.String, java.lang.String)
     */
    public void generateScopeBatch(Map<MultiDocPersonalization, List<Integer>> finalScopes, String firstRecipient, String lastRecipient) throws SDKException, PublishingException 
    {
        // Only logs the scope count; the null check guards the message alone.
        if (LOG.isDebugEnabled() && finalScopes != null)
        {
            LOG.debug("Generating ScopeBatch objects with [" + finalScopes.size() + "] scopes.");
        }

        // The bursting mode values 0, 1 and 2 only choose which info message is logged; the batch
        // built below is the same for every mode, and other values log nothing.
        if (m_publication.getBurstingMode() == 0L && LOG.isInfoEnabled())
        {
            LOG.info("Single-pass bursting.  Generating single ScopeBatch object.");
        }

        if (m_publication.getBurstingMode() == 1L && LOG.isInfoEnabled())
        {
            LOG.info("Multi-pass bursting.  Generating multiple ScopeBatch objects.");
        }

        if (m_publication.getBurstingMode() == 2L && LOG.isInfoEnabled())
        {
            LOG.info("PerRecipient bursting.  Generating multiple ScopeBatch objects.");
        }

        List<IInfoObject> objs = new ArrayList<IInfoObject>(2);
        IInfoObject scopeBatchObject = m_infoStore.create("ScopeBatch");
        objs.add(scopeBatchObject);
        scopeBatchObject.setTitle("ScopeBatch" + scopeBatchObject.getID());
        scopeBatchObject.setParentID(m_publication.getID());
        JobHelper.setProcessingInfo(m_publication, scopeBatchObject);
        scopeBatchObject.properties().add(PropertyIDs.SI_INSTANCE_OBJECT, new Boolean(true), 0);
        scopeBatchObject.setKeyword(SDKHelper.HIDE_FROM_INSTANCE_MANAGER_KEYWORD);
        // The publication's template CUID is copied onto the batch.
        String templateCuid = m_publication.properties().getString(PropertyIDs.SI_TEMPLATE_CUID);
        scopeBatchObject.properties().setProperty(PropertyIDs.SI_TEMPLATE_CUID, templateCuid);

        if (m_userId != -1)
        {
            scopeBatchObject.properties().setProperty(PropertyIDs.SI_OWNERID, m_userId);
        }

        
        IScopeBatch scopeBatch = (IScopeBatch) scopeBatchObject;

        // False marks an enterprise-recipient batch, unlike the dynamic path.
        scopeBatch.setIsDynamicRecipientsScopeBatch(false); 
        scopeBatch.setFirstRecipient( firstRecipient );
        scopeBatch.setLastRecipient( lastRecipient );

        // The scopes collection is fetched once and every personalization adds its own scope to
        // it.
        IScopeBatchScopes scopes = scopeBatch.getScopes();
        
        // Gathers every recipient ID across all scopes; an ID listed in two scopes is added twice.
        List<Integer> allRecipientIDs = new ArrayList<Integer>();
        for (Entry<MultiDocPersonalization, List<Integer>> entry : finalScopes.entrySet()) 
        {
            MultiDocPersonalization personalization = entry.getKey();
            List<Integer> recipientIDs = entry.getValue();

            IScopeBatchScope scope = (IScopeBatchScope) scopes.add("ScopeBatch");
            for (int recipientID : recipientIDs) 
            {
                allRecipientIDs.add(recipientID);
                // Each recipient ID becomes a principal of this scope as well as an entry in the
                // running list.
                scope.getPrincipals().add(recipientID);
            }
            
            scope.setGenerateArtifacts(true);

            // For each document that has single-document personalization, that document's profile
            // values on this scope are filled from it.
            for (Integer docID : personalization.getAllSingleDocPersonalizations().keySet())
            {
                IScopeProfileValues scopeValues = scope.getDocumentProfileValues(docID.intValue());
                setDocumentProfileValues(scopeValues, personalization.getSingleDocPersonalization(docID));
            }
        }
        
        // All recipient IDs are appended to the publication's started recipients and committed
        // together with the batch.
        m_publication.getPublicationState().getStartedRecipients().addAll(allRecipientIDs);
        
        objs.add(m_publication);
        m_infoStore.commit(objs, true, true);
        startProcessingPOJO(scopeBatchObject.getID(), true);
    }

    /**
     * For each variable mapping it adds one profile value carrying subreport name, variable name
     * and value type, then one item per string value; a mapping with values "A" and "B" yields one
     * profile value with two items.
     */
    private void setDocumentProfileValues(IScopeProfileValues scopeValues, SingleDocPersonalization personalization) throws SDKException 
    {
        for (Entry<VariableMappingInfo, ScopeData> entry : personalization.getValues().entrySet()) 
        {
            VariableMappingInfo mapInfo = entry.getKey();
            ScopeData scopedata = entry.getValue();

            // hookup this recipient, this documentID, and this variable NAME
            IScopeProfileValue value = (IScopeProfileValue) scopeValues.add();
            value.setProfileSubreportName(mapInfo.getSubreportName());
            value.setProfileVariable(mapInfo.getVariableName());

            // hookup this value TYPE
            value.setProfileValueType(scopedata.getScopeValueType());

            IProfileValueItems valueItems = value.getProfileValueData();
            // hookup the actual values to go with this variable
            for (String valueDataValue : scopedata.getScopeValues()) 
            {
                IProfileValueItem valueItem = (IProfileValueItem) valueItems.add();
                valueItem.setValueItemValue(valueDataValue);
            }
        }
    }

    /**
     * Public entry point for an existing batch ID; it reads the batch with the server session flag
     * false, while both create methods pass true.
     */
    public void startProcessingPOJO(int objID) throws SDKException, PublishingException 
    {
        startProcessingPOJO(objID, false);
    }

    /**
     * Reads the batch back by ID with the listed artifact and publication properties, then passes
     * it to the processing helper.
     */
    private void startProcessingPOJO(int objID, boolean useServerSessionQuery) throws SDKException, PublishingException 
    {
        // Query the new ScopeBatch and hand it to the processing helper
        String queryString = "static, SI_ARTIFACTS_SCOPEBATCH, SI_ARTIFACTS_SCOPEBATCHDOC, SI_ARTIFACTS_SOURCEDOC, SI_PUBLICATIONS FROM CI_INFOOBJECTS"; //$NON-NLS-1$
        
        WhereClause where = WhereClauseBuilder.equals(PropertyIDs.SI_ID, Integer.valueOf(objID));
        // The where clause matches the single requested ID.
        List<IInfoObject> scopeBatchObjs = m_infoStore.query(queryString, where, 1, null, useServerSessionQuery);

        // The helper check comes after the query, so the query runs even when a missing helper
        // then causes an exception.
        if (m_processHelper != null) 
        {
            // An empty result means the batch could not be read back; it is logged to both loggers
            // and InvalidScopeBatch is thrown with the ID as text.
            if (scopeBatchObjs.size() < 1) 
            {
                if (LOG.isErrorEnabled())
                {
                    LOG.error(" ScopeBatch " + objID + " not created correctly");
                }
                if (m_adminLog.isErrorEnabled())
                {
                    m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_SCOPE_BATCH, new Object[] { new Integer(objID) }));
                }
                throw new PublishingException.InvalidScopeBatch(String.valueOf(objID));
            }

            // Only the first result is used, cast to IScopeBatch.
            IScopeBatch processScopeBatch = (IScopeBatch) scopeBatchObjs.get(0);
            
            if (LOG.isInfoEnabled())
            {
                LOG.info(" Process ScopeBatch " + processScopeBatch.getID() + " started");
            }

            // The redistribution helper and the data provider are passed as stored, including a
            // null provider.
            m_processHelper.processScopeBatch( processScopeBatch, m_redistributionHelper, m_dataProvider );
        } 
        else 
        {
            // Without a processing helper nothing can be processed, so this is logged to both
            // loggers and InvalidProcessingHelper is thrown.
            if (LOG.isErrorEnabled())
            {
                LOG.error("No valid ProcessingHelper instance passed in");
            }
            if (m_adminLog.isErrorEnabled())
            {
                m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.MISSING_PROCESSING_HELPER, null));
            }
            throw new PublishingException.InvalidProcessingHelper();
        }
    }
}
