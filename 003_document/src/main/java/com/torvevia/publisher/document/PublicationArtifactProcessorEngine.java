package com.torvevia.publisher.document;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.document.internal.EngineHelper;
import com.torvevia.publisher.document.internal.FilterClause;
import com.torvevia.publisher.document.internal.LocalizeHelper;
import com.torvevia.publisher.document.internal.LogContext;
import com.torvevia.publisher.document.internal.PersonalizationVariableValue;
import com.torvevia.publisher.document.internal.ProcessorContext;
import com.torvevia.publisher.document.internal.PublicationDocumentProcessingLogger;
import com.torvevia.publisher.document.internal.ScopeFilter;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItem;
import com.torvevia.sdk.plugin.desktop.profile.IProfileValueItems;
import com.crystaldecisions.celib.exception.CEException;
import com.crystaldecisions.celib.exception.CERuntimeException;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValueScopeBatch;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValues;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientVariableMappings;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IPersonalizationVariableMapping;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeProfileValue;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * Drives one publication run: builds one scope filter per scope still marked to generate
 * artifacts, hands each to the processor, applies delivery rules, creates artifacts and commits
 * them together with the plugin object.
 */
public class PublicationArtifactProcessorEngine 
{
	private static final ILogger LOG = LoggerManager.getLogger(PublicationArtifactProcessorEngine.class);

	//cache of source document CUID (for generating artifacts)
	private String m_SourceDocumentCUID = null;
	private IInfoStore m_InfoStore = null;
	private IInfoObject m_plugin = null;
	private IPublicationArtifactProcessor m_processor = null;
	private IPublicationDocumentProcessingLogger m_logger = null;
	private Locale m_locale = null;
	private LocalizeHelper m_localizer = null;
	private EngineHelper m_engineHelper = null;
	private boolean m_result = true;
	

	/**
	 * Returns false if any scope failed to filter, failed artifact generation or finalization, or
	 * if a checked processing error was caught; a RuntimeException is rethrown after the plugin is
	 * saved.
	 */
	public boolean run(IProcessorEngineContext context, IPublicationArtifactProcessor processor) throws PublicationDocumentProcessingException 
	{

		m_localizer = new LocalizeHelper(context);
		m_locale = m_localizer.getLocale();
		m_plugin = context.getPluginInfoObject();
		m_InfoStore = context.getInfoStore();
		m_processor = processor;
		// Overwrites the locale taken from the localizer just above, so the context locale is the
		// one used for detail messages.
		m_locale = context.getLocale();
		m_result = true;
		
		// All three are required before anything else is touched; the localizer is built first so
		// even this failure can be reported in the user's language.
		if ((m_processor == null) || (m_plugin == null) || (m_InfoStore == null))
		{
			//missing mandatory items
			String message = m_localizer.localize(new LogContext(LocalizeHelper.DocumentProcessingCodes.INVALID_PARAM_TO_PDP_ENGINE, null), true);
			throw new PublicationDocumentProcessingException(message);
		}

		// The plugin is cast to both interfaces throughout, so both are checked up front instead
		// of failing later with a ClassCastException.
		if ((!(m_plugin instanceof IProcessingPublicationInfo)) || (!(m_plugin instanceof IPublicationInfo)))
		{
			//wrong type
			String kind = null;
			try
			{
				// Only used to name the wrong kind in the message; a failure here is logged and
				// replaced by "?" so the real error is still thrown.
				kind = m_plugin.getKind();
			}
			catch (SDKException sdke)
			{
				LOG.warn("caught exception during exception handling", sdke);
			}
			if (kind == null)
				kind = "?";

			String message = m_localizer.localize(new LogContext(LocalizeHelper.DocumentProcessingCodes.NOT_IPUBLICATIONINFO, new Object[] {kind}), true);
			throw new PublicationDocumentProcessingException(message);
		}

		// Set before initialize() is called, so shutdown() also runs when initialize itself
		// throws.
		boolean processorInitialized = false;
		
		try
		{
			ProcessorContext pcontext = new ProcessorContext(context);
			pcontext.setDataBurstingMode(((IPublicationInfo)m_plugin).getMultiPassBursting());
	
			m_logger = new PublicationDocumentProcessingLogger(m_plugin);
			// Saved right after the logger is attached to the plugin, before the processor starts.
			m_plugin.save();
			
			pcontext.setLogger(m_logger);
			
			final boolean isDynamicRecipientScopeBatch = (((IProcessingPublicationInfo) context.getPluginInfoObject()).getIsDynamicRecipientsScopeBatch());
			pcontext.setIsDynamicRecipient(isDynamicRecipientScopeBatch);
			
			// Deliberately true before the call: a processor that fails partway through initialize
			// still gets shutdown().
			processorInitialized = true;
			m_processor.initialize(pcontext);
			
			m_engineHelper = new EngineHelper(m_InfoStore, m_plugin);
			
			//Generate the list of filters
			List<IScopeFilter> scopeFilters = null;
			// Dynamic recipient batches filter on dynamic recipient mappings, otherwise on
			// document variable mappings; mappings must be passed to the processor before filters
			// are built from the same mappings.
			if (isDynamicRecipientScopeBatch) {
				m_processor.initializeMappings(((IPublicationInfo)m_plugin).getDynamicRecipientVariableMappings());
				scopeFilters = generateDynamicScopeBatchFilters();
			}
			else {
				m_processor.initializeMappings(((IPublicationInfo)m_plugin).getPublicationDocumentVariableMappings());
				scopeFilters = generateEnterpriseScopeBatchFilters();
			}

			
			//retrieve the data
			m_processor.retrieveData(scopeFilters, ((IProcessingPublicationInfo)m_plugin).getPublicationKeepSavedData());
			
			((IProcessingPublicationInfo)m_plugin).setPublicationKeepSavedData(true);
			
			
			//prepare all the data (call the delivery rules, generate the artifacts, and call finalizeScope().
			Set<IInfoObject> infoObjectsToCommit = new HashSet<IInfoObject>();
			int scopeCount = 0;
			// A scope whose filtering fails is skipped and not counted, but marks the whole run as
			// failed.
			for (IScopeFilter scopeFilter : scopeFilters)
			{
				boolean err = !m_processor.filterData(scopeFilter); 
				if (err) {
					m_result = false;
					continue;
				}
				
				infoObjectsToCommit.addAll(finishScope(scopeFilter));
				
				scopeCount++;
				// Commits every 50 successful scopes to bound the size of one commit; e.g. 120
				// scopes give commits after 50 and 100, and the last 20 go in the final commit
				// below.
				if (scopeCount % 50 == 0)
				{
					commitSetAndClear(m_InfoStore, infoObjectsToCommit);
				}
			}
			
			//Commit all the changes
			infoObjectsToCommit.add(m_plugin);
			// The plugin is always part of the last commit so its scope and delivery rule state is
			// stored even when no scope produced artifacts.
			commitSetAndClear(m_InfoStore, infoObjectsToCommit);
		}
		catch (SDKException sdke)
		{
			// On SDK failure the plugin alone is committed; if that also fails, the commit error
			// is thrown instead of the original.
			m_result = false;
			LOG.error("Unexpected exception", sdke);
			if (m_logger != null)
			{
				String message = m_localizer.localize(new LogContext(LocalizeHelper.DocumentProcessingCodes.EXCEPTION, new Object[] {sdke.getClass().getName(), sdke.getDetailMessage(m_locale)}), false);
				m_logger.error(message);
				
			}
			
			try
			{
				//Dump changes to plugin.
				commitPlugin();
			}
			catch (SDKException sdke1)
			{
				throw new PublicationDocumentProcessingException(sdke1);
			}
		}
		catch (PublicationDocumentProcessingException pdpe)
		{
			// Processor errors are expected failures, so they go to the publication log at info
			// level and the run returns false instead of throwing.
			m_result = false;
			LOG.info("Processor raised an exception", pdpe);
			
			//unwrap the exception.
			Throwable t = pdpe;
			// Reports the wrapped cause when there is one, since the wrapper carries no detail of
			// its own.
			if (pdpe.getCause() != null)
				t = pdpe.getCause();
			
			if (m_logger != null)
			{
				String message = null;
				// CEException has a localized detail message; other throwables fall back to
				// getMessage().
				if (t instanceof CEException)
					message = m_localizer.localize(new LogContext(LocalizeHelper.DocumentProcessingCodes.EXCEPTION, new Object[] {t.getClass().getName(), ((CEException)t).getDetailMessage(m_locale)}), false);
				else
				{
					message = m_localizer.localize(new LogContext(LocalizeHelper.DocumentProcessingCodes.EXCEPTION, new Object[] {t.getClass().getName(), t.getMessage()}), false);
				}
				m_logger.info(message);
			}
			
			try
			{
				//Dump changes to plugin.
				m_plugin.save();
			}
			catch (SDKException sdke)
			{
				throw new PublicationDocumentProcessingException(sdke);
			}
		} 
		catch (RuntimeException re)
		{
			// Unknown runtime failures are reported, the plugin saved best effort, then rethrown;
			// a failed save is only logged so it cannot hide the original error.
			m_result = false;

			LOG.error("Unexpected runtime exception", re);
			if (m_logger != null)
			{
				String message = null;
				if (re instanceof CERuntimeException)
					message = m_localizer.localize(new LogContext(LocalizeHelper.DocumentProcessingCodes.EXCEPTION, new Object[] {re.getClass().getName(), ((CERuntimeException)re).getDetailMessage(m_locale)}), false);
				else
				{
					message = m_localizer.localize(new LogContext(LocalizeHelper.DocumentProcessingCodes.EXCEPTION, new Object[] {re.getClass().getName(), re.getMessage()}), false);
				}
				m_logger.info(message);
			}
			
			try
			{
				//Dump changes to plugin and then re-throw the exception.
				m_plugin.save();
			}
			catch (SDKException sdke)
			{
				LOG.warn("caught exception during exception handling", sdke);
			}
			
			throw re;
			
		} 
		finally
		{
			// Runs on every path, including rethrown exceptions, once initialize has been reached.
			if (processorInitialized)
				m_processor.shutdown();
		}
		
		return m_result;
	}
	
	/**
	 * Generates the list of scope filters that will be used to call the Processor. 
	 * This assumes that dynamic scope batch has been enabled, so we will generate 1 
	 * filter for each scope read from the plugin. 
	 * 
	 * @return the list of filters to use on the data
	 */
	private List<IScopeFilter> generateDynamicScopeBatchFilters() throws PublicationDocumentProcessingException, SDKException 
	{
		List<IScopeFilter> scopeFilters = new Vector<IScopeFilter>();
		IScopeBatchScopes scopeBatchScopes = ((IProcessingPublicationInfo)m_plugin).getScopeBatchScopes();
		for (int i = 0; i < scopeBatchScopes.size(); i++)
		{
			IScopeBatchScope scope = scopeBatchScopes.getScope(i);
			if (scope.isGenerateArtifacts()) //only include the scopes which need an artifact
			{
				// Scope IDs are the 1-based position in the plugin's scope list; finishScope
				// subtracts 1 to find the scope again.
				ScopeFilter scopeFilter = new ScopeFilter((i + 1), m_engineHelper);
				FilterClause rootClause = new FilterClause(IFilterClause.ClauseType.OR);
				for (int j = 0; j < scope.getDynamicRecipientProfileValuesSet().size(); j++)
				{
					FilterClause row = new FilterClause(IFilterClause.ClauseType.AND);
					IDynamicRecipientProfileValues profileValues = scope.getDynamicRecipientProfileValuesSet().getDynamicRecipientProfileValues(j);
					IDynamicRecipientVariableMappings variableMappings = ((IPublicationInfo)m_plugin).getDynamicRecipientVariableMappings();
					
					//1 filter will be generated from each row of profiles, but all their values will be combined with the AND operator.
					for (Object object : profileValues)
					{
						IDynamicRecipientProfileValueScopeBatch profileValue = (IDynamicRecipientProfileValueScopeBatch)object;
						// Mappings are looked up by the provider column name of each profile
						// value.
						IPersonalizationVariableMapping variableMapping = variableMappings.get(profileValue.getProviderColumn());
						PersonalizationVariableValue variableValue = new PersonalizationVariableValue(2);
						variableValue.setObjectValue(profileValue.getObjectValue());
						PersonalizationEntry entry = new PersonalizationEntry(variableMapping, variableValue);
						FilterClause simpleClause = new FilterClause(IFilterClause.ClauseType.LEAF);
						simpleClause.setEntry(entry);
						row.getSubClauses().add(simpleClause);
					}
					rootClause.getSubClauses().add(row);
				}
				scopeFilter.setRootClause(rootClause);
				scopeFilters.add(scopeFilter);
			}
		}	
		return scopeFilters;
	}
	
	
	/**
	 * Generates the list of scope filters that will be used to call the Processor. 
	 * This assumes that dynamic scope batch has not been enabled, so we will generate only 1 
	 * filter for each scope read from the plugin. 
	 * 
	 * @return the list of filters to use on the data
	 */
	private List<IScopeFilter> generateEnterpriseScopeBatchFilters() throws PublicationDocumentProcessingException, SDKException 
	{
		List<IScopeFilter> scopeFilters = new Vector<IScopeFilter>();
		IScopeBatchScopes scopeBatchScopes = ((IProcessingPublicationInfo)m_plugin).getScopeBatchScopes();
		for (int i = 0; i < scopeBatchScopes.size(); i++) {
			IScopeBatchScope scope = scopeBatchScopes.getScope(i);
			if (scope.isGenerateArtifacts())	{ //only include the scopes which need an artifact
				ScopeFilter scopeFilter = new ScopeFilter ((i + 1), m_engineHelper);
				FilterClause rootClause = new FilterClause(IFilterClause.ClauseType.AND);
							
				for (int j = 0; j < scope.getDocumentProfileValues().size(); j++)
				{
					IScopeProfileValue profileValue = scope.getDocumentProfileValues().getProfileValue(j);
					// Profile variable indexes are 1-based while the mapping list is 0-based.
					IPersonalizationVariableMapping variableMapping = ((IPublicationInfo)m_plugin).getPublicationDocumentVariableMappings().get(profileValue.getProfileVariableIndex() - 1);
				
					IProfileValueItems items = profileValue.getProfileValueData();
					if (items.size() == 0)
					{
						//no items; ignore the profile
						continue;
					}
					
					if (profileValue.getProfileValueType() == 2)
					{
						//one value item per recipient value, combined with the OR operator
						FilterClause singleBOEProfile = new FilterClause(IFilterClause.ClauseType.OR);
						for (IProfileValueItem item : items)
						{
							String value = item.getValueItemValue();
							PersonalizationVariableValue newValue = new PersonalizationVariableValue(2);
							newValue.setObjectValue(value);
							IPersonalizationEntry personalizationEntry = new PersonalizationEntry(variableMapping, newValue);
							FilterClause singleProfileValueItem = new FilterClause(IFilterClause.ClauseType.LEAF);
							singleProfileValueItem.setEntry(personalizationEntry);
							singleBOEProfile.getSubClauses().add(singleProfileValueItem);
							
						}
						rootClause.getSubClauses().add(singleBOEProfile);
					}
					else if (profileValue.getProfileValueType() == 1)
					{
							//the first item holds an expression
							String expression = items.get(0).getValueItemValue();
							PersonalizationVariableValue newValue = new PersonalizationVariableValue(1);
							newValue.setExpression(expression);
							IPersonalizationEntry personalizationEntry = new PersonalizationEntry(variableMapping, newValue);
							FilterClause singleProfileValueItem = new FilterClause(IFilterClause.ClauseType.LEAF);
							singleProfileValueItem.setEntry(personalizationEntry);
							rootClause.getSubClauses().add(singleProfileValueItem);
					}
				
				}
			
				scopeFilter.setRootClause(rootClause);
				scopeFilters.add(scopeFilter);
			}
		}
		
		return scopeFilters;
	}	
	
	
	/**
	 * Applies the empty-document rule and the delivery rule, then creates one artifact per format;
	 * the returned set always holds the plugin so delivery results and scope state are committed.
	 */
	private Set<IInfoObject> finishScope(IScopeFilter scopeFilter) throws PublicationDocumentProcessingException, SDKException 
	{
		int scopeID = scopeFilter.getScopeID();
		
		Set<IInfoObject> infoObjectsToCommit = new HashSet<IInfoObject>();
		
		Set<IInfoObject> artifactsToCommit = new HashSet<IInfoObject>();

		IScopeBatchScopes scopeBatchScopes = ((IProcessingPublicationInfo)m_plugin).getScopeBatchScopes();
		// The scope is marked as not needing artifacts when a delivery rule rejects it or it
		// succeeds, so only failed scopes are retried on a later run.
		IScopeBatchScope scope = scopeBatchScopes.getScope(scopeID - 1); //scopeid starts with 1

		//lets first evaluate delivery on empty rules - if the plugin does not
		//have DeliverEmptyDocument true then call into the processor to call
		//the empty document delivery rule 
		if(! ((IProcessingPublicationInfo)m_plugin).isDeliverEmptyDocument())
		{
			boolean deliveryRuleEvaluation = m_processor.evaluateEmptyDeliveryRule();
	
			if(! deliveryRuleEvaluation)
			{
				if(LOG.isInfoEnabled())
					LOG.info("Empty Document Delivery Rule evaluated to false " 
								+ "for scope [" + scopeID + "]");
	
				//set the delivery rule result to false so that it can be shown on the UI
				((IProcessingPublicationInfo)m_plugin).setDeliveryRuleResults(scopeID, false);
				infoObjectsToCommit.add(m_plugin);
				//Note - scopebatchscope does not need to be set explicitly here. 
				//It will already exist in the plugin.
				scope.setGenerateArtifacts(false);
				return infoObjectsToCommit;
			}
			
			if(LOG.isInfoEnabled())
				LOG.info("Empty Document Delivery Rule evaluated to true " 
						+ "for scope [" + scopeID + "]");
			
			//set the delivery rule result to true so that it can be shown on the UI
			((IProcessingPublicationInfo)m_plugin).setDeliveryRuleResults(scopeID, true);
			infoObjectsToCommit.add(m_plugin);
			
		}
		//this check is performed only if there is a delivery rule specified in the plugin
		String deliveryRuleExpression = ((IProcessingPublicationInfo)m_plugin).getDeliveryRuleExpression();
		if(deliveryRuleExpression != null  && !deliveryRuleExpression.isEmpty())
		{
			boolean acceptedValue = ((IProcessingPublicationInfo)m_plugin).isDeliverIfAlertIsTrue(); 
			
			boolean deliveryRuleEvaluation = m_processor.evaluateDeliveryRule(deliveryRuleExpression);
			
			// Delivers only when the rule result equals the accepted value: with deliver-if-true
			// set, a false result skips the scope, and with it cleared, a true result skips it.
			if((acceptedValue && (! deliveryRuleEvaluation))
				|| ((! acceptedValue) && deliveryRuleEvaluation))
			{
				if(LOG.isInfoEnabled())
					LOG.info("Document Delivery Rule [" + deliveryRuleExpression 
								+ "] evaluated to false for scope [" + scopeID + "]");
	
				//set the delivery rule result to false so that it can be shown on the UI
				((IProcessingPublicationInfo)m_plugin).setDeliveryRuleResults(scopeID, false);
				infoObjectsToCommit.add(m_plugin);
				scope.setGenerateArtifacts(false);
				return infoObjectsToCommit;
			}
			
			if(LOG.isInfoEnabled())
				LOG.info("Document Delivery Rule [" + deliveryRuleExpression 
					+ "] evaluated to true for scope [" + scopeID + "]");
			
			//set the delivery rule result to true so that it can be shown on the UI
			((IProcessingPublicationInfo)m_plugin).setDeliveryRuleResults(scopeID, true);
			infoObjectsToCommit.add(m_plugin);
			
		}
		
		
		IFormatInfos formatInfos = ((IProcessingPublicationInfo)m_plugin).getFormatInfos();
		boolean bCurrentScopeFailed = false;
		if ((formatInfos != null) && (formatInfos.size() != 0))
		{
			//generate an artifact for each format.
			for (int j = 0; j < formatInfos.size(); j++)
			{
				IFormatInfo formatInfo = formatInfos.get(j);
				IInfoObject newObj = generateArtifactHelper(formatInfo, scopeID);
				// Stops at the first format that yields no artifact; artifacts already made for
				// this scope are dropped below, not committed.
				if (newObj == null)
				{
					//Artifact could not be created for some reason.  Mark the current scope as failed.
					bCurrentScopeFailed = true;
					break;
				}
				else
				{
					LOG.info("Creating artifact for scope [" + scopeID + "], format [" + formatInfo.getFormatString() + "]");
					artifactsToCommit.add(newObj);
				}
			}
		}
		else
		{
			IInfoObject newObj = generateArtifactHelper(null, scopeID);
			if (newObj != null)
			{
				LOG.info("Creating artifact for scope [" + scopeID + "], default format");
				artifactsToCommit.add(newObj);
			}
			else
			{
				LOG.info("Failed to create artifact for scope [" + scopeID + "], default format");
				bCurrentScopeFailed = true;
			}
		}
		
		// finalizeScope is always called, told whether generation succeeded, and can itself fail
		// the scope.
		bCurrentScopeFailed |= !m_processor.finalizeScope(!bCurrentScopeFailed);
		
		if (bCurrentScopeFailed)
		{
			//do not write any of the artifacts for this scope - don't add them to the infoObjectsToCommit set.  Just write the plugin info so the 
			//user can see an error has occurred.
			infoObjectsToCommit.add(m_plugin);
			m_result = false; //mark the final result as failed
		}
		else
		{
			//mark this scope as complete
			scope.setGenerateArtifacts(false);
			//Commit all the changes
			infoObjectsToCommit.addAll(artifactsToCommit);
			infoObjectsToCommit.add(m_plugin);
		}
		
		return infoObjectsToCommit;
	}
	
	private IInfoObject generateArtifactHelper(IFormatInfo formatInfo, int scopeID) throws PublicationDocumentProcessingException, SDKException {
		IInfoObject newObj = m_processor.generateArtifact(formatInfo);
		
		if (newObj == null)
			return null;
	
		// The ID suffix keeps titles distinct across artifacts of the same plugin.
		newObj.setTitle(m_plugin.getTitle() + ":" + newObj.getID());
		newObj.setParentID(((IPublicationInfo)m_plugin).getArtifactParentID());
		((IPublicationInfo)newObj).setScopeBatch(m_plugin.getParentID());
		((IPublicationInfo)newObj).getSourceDocuments().add(((IProcessingPublicationInfo)m_plugin).getSourceDocumentID());
		((IPublicationInfo)newObj).setScopeID(scopeID);
		
		if (formatInfo != null)
		{
			((IPublicationInfo)newObj).setFormat(formatInfo.getFormatString());
		}
		else
		{
			//if no formatInfo, then this artifact will be in the default plugin format.
			((IPublicationInfo)newObj).setFormat("plugin default");
		}
		
		newObj.properties().setProperty(PropertyIDs.SI_CHILD_INSTANCE, Boolean.TRUE);
		newObj.properties().setProperty(PropertyIDs.SI_TEMPLATE_CUID, getSourceDocumentCUID());
		// The artifact gets the plugin's owner.
		newObj.properties().setProperty(PropertyIDs.SI_OWNERID, m_plugin.properties().getInt(PropertyIDs.SI_OWNERID));
		
		//set SI_KEYWORD to hide the object
		newObj.properties().setProperty(PropertyIDs.SI_KEYWORD, "__%boe://hide%__");
		
		//set the description on the artifact as the filter string
		newObj.setDescription(m_processor.getFilterString());
		
		//copy the SI_FILES section for the output file in the main section to the processing info section.
		PropertyBag mainFilesBag = (PropertyBag)newObj.properties().getProperties(CePropertyID.SI_FILES);
		// Clears the processing copy first so it mirrors the main SI_FILES exactly and keeps no
		// stale entries.
		PropertyBag processingFilesBag = (PropertyBag)newObj.getProcessingInfo().properties().addProperties(CePropertyID.SI_FILES);
		processingFilesBag.clear();
		processingFilesBag.putAllWithoutEncryption(mainFilesBag);
		
		return newObj;
	}
	
	 
	
	/** return the CUID for the source document.
	 */
	String getSourceDocumentCUID() throws SDKException
	{
		// Queried once per engine and cached; assumes the source document exists, otherwise get(0)
		// fails.
		if (m_SourceDocumentCUID == null) {
			int id = ((IProcessingPublicationInfo)m_plugin).getSourceDocumentID();
			IInfoObject sourceDocument = m_InfoStore.query("select SI_CUID from CI_INFOOBJECTS where SI_ID=" + id).get(0);
			m_SourceDocumentCUID = sourceDocument.properties().getString(PropertyIDs.SI_CUID);
		}
		
		return m_SourceDocumentCUID;
	}
	
	private void commitPlugin() throws SDKException
	{
		IInfoObjects commitSet = m_InfoStore.newInfoObjectCollection();
		commitSet.add(m_plugin);
		m_InfoStore.commit(commitSet, true);
	}
	

	
    /**
     * Empties the caller's set only after a successful commit, so on failure the objects stay
     * pending.
     */
    private void commitSetAndClear(IInfoStore infoStore, Set<IInfoObject> infoObjects) throws SDKException
    {
     	IInfoObjects commitSet = infoStore.newInfoObjectCollection();
       	commitSet.addAll(infoObjects);
       	infoStore.commit(commitSet, true);
       	infoObjects.clear();
    }
	
	 
 
	//Helper class for creating personalization filters
	private class PersonalizationEntry implements IPersonalizationEntry
	{
		private IPersonalizationVariableMapping m_mapping = null;
		private IPersonalizationVariableValue m_profileValue = null;
		
		public PersonalizationEntry(IPersonalizationVariableMapping mapping, IPersonalizationVariableValue profileValue)
		{
			m_mapping = mapping;
			m_profileValue = profileValue;
		}
		
		public IPersonalizationVariableMapping getVariableMapping() {
			return m_mapping;
		}
		
		public IPersonalizationVariableValue getVariableValue() {
			return m_profileValue;
		}
	}



	
}
