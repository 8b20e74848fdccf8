package com.torvevia.publisher.processing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.SDKHelper2;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.InfoStoreAdaptor;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClauseBuilder;
import com.torvevia.publisher.common.adaptablepluginmgr.IAdaptablePluginMgr;
import com.torvevia.publisher.common.adaptablepluginmgr.PluginMgrAdaptor;
import com.torvevia.publisher.dynamicrecipients.IDataProvider;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.processing.threadpool.SharedThreadPoolExecutor;
import com.torvevia.publisher.processing.threadpool.TraceLogRunnableWrapper;
import com.torvevia.sdk.plugin.desktop.common.IActualConfigProperties;
import com.torvevia.sdk.plugin.desktop.common.IActualConfigProperty;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;
import com.torvevia.sdk.plugin.desktop.common.internal.ConfiguredService;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.torvevia.sdk.plugin.desktop.service.IService;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.internal.CEFactory;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class ProcessingHelper implements IProcessingHelper
{
	/**
	 * Logger.
	 */
	private static ILogger LOG = LoggerManager.getLogger(ProcessingHelper.class);
	
	/**
	 * The default job thread pool size.
	 */
	private static final int DefaultJobThreadPoolSize = 20;
	
	/**
	 * Job thread pool multiplier. Think of it as the average number of jobs that will get submitted for each document in the final output.
	 */
	private static final int JobThreadPoolMultiplier = 2;
	
	/**
	 * The user session to use for publishing.
	 */
	private ISecuritySession m_session = null;
	
	/**
	 * The server session to use for creating server jobs.
	 */
	private ISecuritySession m_serverSession = null;
	
	/**
	 * InfoStore corresponding to the m_session session.
	 */
	private IInfoStore m_infoStore = null;
	
	/**
	 * InfoStore corresponding to the m_serverSession session.
	 */
	private IInfoStore m_serverInfoStore = null;
	
	/**
	 * The IPublication instance to be used for publishing.
	 */
	private IPublication m_publicationInstance = null;
		
	/**
	 * The ThreadPoolExecutor which manages the thread pool used for ScopeBatch processing. 
	 */
	private SharedThreadPoolExecutor m_handlerThreadPool = null;

	/**
	 * The ThreadPoolExecutor which manages the thread pool used for publication processing. 
	 */
	private ExecutorService m_instanceThreadPool = null;

	
	private int m_processingJobID = SharedThreadPoolExecutor.NoJobID;
	
	private int m_singlePassEnterpriseRecipientJobID = SharedThreadPoolExecutor.NoJobID;
	
	private int m_singlePassDynamicRecipientJobID = SharedThreadPoolExecutor.NoJobID;
	
	private ILogger m_adminLog = null;
	
	private HashMap<Integer, Integer> m_scopeBatchStatus = null;
	
	private AtomicInteger m_processedRecipientCount = new AtomicInteger();

	private AtomicInteger m_succeededRecipientCount = new AtomicInteger();
	
	public static Map<String, Integer>m_serviceNameToID = new HashMap<String, Integer>();
	
	/**
	 * Maintains a mapping between service CUID to IDs for quick lookup.
	 */
	private static Map<String, Integer> m_serviceCUIDToID = new HashMap<String, Integer>();
	
	public ProcessingHelper(ExecutorService instanceThreadPool,
			SharedThreadPoolExecutor handlerThreadPool,
			ISecuritySession session,
			ISecuritySession serverSession, 
			IPublication publicationInstance, 
			ILogger adminLog)
		throws PublishingException, SDKException
	{
		this.m_session = session;
		this.m_serverSession = serverSession;
		this.m_publicationInstance = publicationInstance;		
		this.m_infoStore = SDKHelper.createInfoStore(this.m_session);
		this.m_serverInfoStore = SDKHelper.createInfoStore(this.m_serverSession);
		this.m_handlerThreadPool = handlerThreadPool;
		this.m_instanceThreadPool = instanceThreadPool;
		
		// A nonzero bursting mode registers one job that all scope batches share, sized from the
		// services' capacity. Any other mode registers two single-thread jobs, one for
		// dynamic-recipient batches and one for enterprise-recipient batches.
		if (publicationInstance.getBurstingMode() != 0L)
		{

		IInfoStore serverSessionInfoStore = SDKHelper.createInfoStore(this.m_serverSession);
		IEnterpriseSession eSession = CEFactory.getFactory().makeSession(session);

		int jobThreadPoolSize = ProcessingHelper.calculateJobThreadPoolSize(
				new PluginMgrAdaptor(eSession.getPluginManager()),
				new InfoStoreAdaptor(serverSessionInfoStore), 
				publicationInstance.getSchedulableDocuments(), 
				adminLog);
			
			// This will register a job and return a job ID.
			// This registered job will be associated with this ProcessingHelper instance.
			this.m_processingJobID = this.m_handlerThreadPool.registerJob(jobThreadPoolSize);	
		}
		else
		{
			// With a size of 1, batches of the same recipient type run one at a time.
			this.m_singlePassEnterpriseRecipientJobID = this.m_handlerThreadPool.registerJob(1);
			this.m_singlePassDynamicRecipientJobID = this.m_handlerThreadPool.registerJob(1);
		}
		
		this.m_adminLog = adminLog;
		this.m_scopeBatchStatus = new HashMap<Integer, Integer>();
		// The counters start from the publication's stored counts, so a resumed run keeps adding
		// to earlier totals instead of starting again from zero.
		this.m_processedRecipientCount.set(publicationInstance.getProcessedRecipientCount());
		this.m_succeededRecipientCount.set(publicationInstance.getSucceededRecipientCount());
	}

	/**
     * Asynchronously sends the given IScopeBatch for processing.
     * @param scopeBatch the scopeBatch to process.
     * @param redistributionHelper a helper class to communicate with the Slave to perform operations (e.g. deliverDocument) on the Master, which actually has information store access.
	 * @param dataProvider the dataprovider to use for for runtime data provider lookup.
     * @throws SDKException
	 * @throws PublishingException
     */
    @Override
	public void processScopeBatch(IScopeBatch scopeBatch, IRedistributionHelper redistributionHelper, IDataProvider dataProvider)
		throws SDKException, PublishingException
    {
        // Set the scopeBatch status to it default running as soon as it is launched.
        synchronized (this.m_scopeBatchStatus)
        {
            // Status 0 marks the batch as running before it is submitted. This means
            // getPublicationStatus reports failure until the handler records status 3 for it.
            this.m_scopeBatchStatus.put(scopeBatch.getID(), 0);
        }
        
        DataProviderKeepAliveTask keepAliveTask = null;
        if (dataProvider != null) 
        {
        	keepAliveTask = new DataProviderKeepAliveTask(dataProvider);
        }
        
        try
        {
        	// Submit keep alive task.
        	if (keepAliveTask != null)
        	{
	        	// We are allocating a runnable since we do not need to keep track of this object reference in this scope.
	        	this.m_instanceThreadPool.execute(new TraceLogRunnableWrapper(keepAliveTask, "DataProviderKeepAlive"));
        	}
	        
	        // The handler works on a copy of the publication made in the server session's
	        // collection, not on the shared instance held by this helper.
	        IPublication publicationInstanceCopy = (IPublication) m_serverInfoStore.newInfoObjectCollection().copy(this.m_publicationInstance, 0);
	      
	        int jobID;
	        // The job ID chosen here must be one of the IDs registered in the constructor. Only
	        // these IDs are unregistered in shutdown.
	        if (this.m_processingJobID != SharedThreadPoolExecutor.NoJobID)
	        {
	        	jobID = this.m_processingJobID;
	        }
	        else
	        {
	        	if (scopeBatch.getIsDynamicRecipientsScopeBatch())
	        	{
	        		jobID = this.m_singlePassDynamicRecipientJobID;
	        	}
	        	else
	        	{
	        		jobID = this.m_singlePassEnterpriseRecipientJobID;
	        	}
	        }
	        
	        try
			{
	        	// Create ScopeBatchHandler
	            ScopeBatchHandler scopeBatchHandler = new ScopeBatchHandler(this.m_session, this.m_serverSession, publicationInstanceCopy, scopeBatch, redistributionHelper, this.m_scopeBatchStatus, this.m_processedRecipientCount, this.m_succeededRecipientCount, m_adminLog);
	
	            // Run scope batch.
	            this.m_handlerThreadPool.execute(new TraceLogRunnableWrapper(scopeBatchHandler, "ScopeBatchHandler"), jobID);
			} 
	        catch (InterruptedException e)
			{
				throw new PublishingException.HandlerThreadPoolInterruptedException(e, this.m_publicationInstance.getID());
			} 
        }
        finally
        {
        	if (keepAliveTask != null)
        	{
        		// This runs whether or not submission succeeded, so the keep-alive task is always
        		// told to stop pinging when this method returns.
        		keepAliveTask.stopPinging();
        	}
        }      
    }

    /**
     * Waits for all scope batches previously submitted to complete.
     * @throws PublishingException
     */
    @Override
	public void shutdown() throws PublishingException
    {            
        LOG.debug("Unregister job and wait for termination.");
        try
		{
        	// Each registered job is unregistered separately. The NoJobID checks skip the IDs that
        	// the constructor's bursting mode left unregistered.
        	if (this.m_processingJobID != SharedThreadPoolExecutor.NoJobID)
            {
            	this.m_handlerThreadPool.unregisterJob(this.m_processingJobID);
            }
        	if (this.m_singlePassDynamicRecipientJobID != SharedThreadPoolExecutor.NoJobID)
            {
            	this.m_handlerThreadPool.unregisterJob(this.m_singlePassDynamicRecipientJobID);
            }
        	if (this.m_singlePassEnterpriseRecipientJobID != SharedThreadPoolExecutor.NoJobID)
            {
            	this.m_handlerThreadPool.unregisterJob(this.m_singlePassEnterpriseRecipientJobID);
            }            
		}
		catch (InterruptedException e)
		{
			throw new PublishingException.HandlerThreadPoolInterruptedException(e, this.m_publicationInstance.getID());
		}

        // Save off the total number of processed recipients.
        try
        {
            int numProcessedRecipientsForWholePublication = this.m_processedRecipientCount.get();
            this.m_publicationInstance.setProcessedRecipientCount(numProcessedRecipientsForWholePublication);

			int numSucceededRecipientsForWholePublication = this.m_succeededRecipientCount.get();
			this.m_publicationInstance.setSucceededRecipientCount(numSucceededRecipientsForWholePublication);
		}
		catch (Exception e)
		{
			if (LOG.isErrorEnabled())
			{
				LOG.error("Exception while updating processed recipient count", e);
			}
		}
    }

    @Override
	public int getPublicationStatus()
    {
        // The lock is the same map object that processScopeBatch synchronizes on when it adds
        // entries.
        synchronized (this.m_scopeBatchStatus)
        {
            // If all the fields are with status equal to 3 (completed successfully) then return succeeded status.
            Iterator<Integer> iter = this.m_scopeBatchStatus.keySet().iterator();
            while (iter.hasNext())
            {
                Integer nextStatus = this.m_scopeBatchStatus.get(iter.next());
                // A missing or non-3 status counts as failure, so a batch that is still running
                // makes the result 2.
                if (nextStatus == null || nextStatus != 3)
                {
                    // If at least one scope batch failed then return failure.
                    return 2;
                }
            }
            // All the scopeBatches are complete, return Succeeded.
            return 1;
        }
    }
    
    /**
	 * Determine the thread pool size needed for a job directing to the given schedulable documents.
	 * @param pluginMgr the plugin manager to use for plugin look up.
	 * @throws SDKException
     * @throws PublishingException 
	 * @returns Thread pool size. The size is an approximation based on the max jobs assigned to the service of the report with maximum jobs.
	 */
	public static int calculateJobThreadPoolSize(IAdaptablePluginMgr pluginMgr, IAdaptableInfoStore infoStore, Collection<IInfoObject> documents, ILogger adminLog)
		throws PublishingException, SDKException
	{
		// A null or empty document collection has no services to measure, so the default size is
		// returned without any query.
		if (null == documents || 0 == documents.size())
		{			
			if (LOG.isInfoEnabled())
			{
				LOG.info("No schedulable documents in publication. Thread pool size: " + DefaultJobThreadPoolSize);
			}
			
			return DefaultJobThreadPoolSize;
		}
				
		Set<Integer> serviceIds = new HashSet<Integer>();
		Iterator<IInfoObject> documentIterator = documents.iterator();

		int serviceId;
		while (documentIterator.hasNext())
		{
			IInfoObject document = documentIterator.next();
			serviceId = ProcessingHelper.getProcessingService(pluginMgr, infoStore, document);
			// A zero from getProcessingService means no service could be resolved. Every document
			// must map to a service, or the calculation fails here.
			if (serviceId == 0)
			{
				throw new PublishingException.ProcessingServiceNotFound(document.getID(), document.getTitle(), document.getKind());
			}
			
			// A set is used so that documents sharing a service cause only one lookup of that
			// service below.
			serviceIds.add(serviceId);
		}	
		
		// Serves as map between service ID and its max jobs
		Map<Integer, Integer> numJobsPerService = new HashMap<Integer, Integer>();

		WhereClause whereClause = WhereClauseBuilder.and(
				WhereClauseBuilder.equals(CePropertyID.SI_KIND, "Service"), 
				WhereClauseBuilder.in(CePropertyID.SI_ID, serviceIds));

		if (LOG.isDebugEnabled())
		{
			LOG.debug("Where Clause for service is [" + WhereClauseBuilder.convertToString(whereClause) + "]");
		}

		String serviceSelect ="SI_ID, SI_CONFIG, SI_SERVICE_HOSTS, SI_NAME from CI_SYSTEMOBJECTS";	
		// Services are read in batches of 500 IDs, so a large set of service IDs is split into
		// several queries.
		Iterable<IInfoObject> servicesIterable = SDKHelper2.batchQuery(infoStore, serviceSelect, whereClause, SDKHelper.TOP_N.FIVE_HUNDRED);
		
		for (IInfoObject serviceObj : servicesIterable)
		{
			IService service = (IService) serviceObj;
			serviceId = service.getID();
			
			IConfiguredServices servicehosts = service.getServiceHosts();
			if (servicehosts == null)
			{
				throw new PublishingException.ServiceHostsNotFound(serviceId, service.getTitle());
			}

			Iterator<IConfiguredService> iter = servicehosts.iterator();
			
			// Sum up the max jobs of all live service hosts of this service.
			while (iter.hasNext())
			{
				Integer configuredMaxJobs = null;
				IConfiguredService servicehost = iter.next();
				
				// Only hosts whose server reports alive count toward the total. A host that cannot
				// be found, or is not of kind "Server", counts as not alive.
				boolean serverIsAlive = ProcessingHelper.isServerAlive(servicehost, infoStore);
				
				if (serverIsAlive)
				{
					IActualConfigProperties properties = servicehost.getActualConfigProps();
					if (properties != null)
					{
						IActualConfigProperty property = properties.getProp("maxJobs");
						if (property != null)
						{
							configuredMaxJobs = (Integer)property.getValue();
						}
					}
					
					// A live host without a readable maxJobs value stops the whole calculation
					// with an exception rather than being skipped.
					if (configuredMaxJobs == null)
					{
						throw new PublishingException.MaxJobsPropertyNotFound(serviceId, service.getTitle(), ((ConfiguredService)servicehost).getID());
					}
					
					// Totals are kept per service ID, so hosts of the same service add together.
					// Different services are compared only later, through Math.max.
					Integer jobCount = numJobsPerService.get(serviceId);
					if (jobCount == null)
					{
						jobCount = configuredMaxJobs;
					}
					else
					{
						jobCount = jobCount + configuredMaxJobs;
					}
					
					numJobsPerService.put(serviceId, jobCount);
				}
			}
		}

		int maxJobs = 0;
		for (Map.Entry<Integer, Integer> entry : numJobsPerService.entrySet())
		{
			Integer serviceId_ = entry.getKey();
			Integer jobsForService = entry.getValue();
			
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Service with ID [" + serviceId_ + "] has [" + jobsForService + "] jobs available");
			}
			
			maxJobs = Math.max(jobsForService, maxJobs);
		}
		
		int threadPoolSize = DefaultJobThreadPoolSize;
		
		// When no live host contributed a value, maxJobs stays 0 and the default size of 20 is
		// kept.
		if (maxJobs > 0)
		{
			// The pool size is twice the largest total of maxJobs over the live hosts of any one
			// service. For example, a service whose live hosts allow 5 and 3 jobs sums to 8, and
			// another service has 6, so maxJobs is 8 and the pool size is 16.
			threadPoolSize = maxJobs * JobThreadPoolMultiplier;
		}				
		
		if (LOG.isInfoEnabled())
		{
			LOG.info("Thread pool size: " + threadPoolSize);
		}
		
		return threadPoolSize;
	}
	
	/**
	 * Gets the processing service for an IInfoObject object.
	 * @param infoObject
	 * @return the service ID, or 0 if none was found
	 * @throws SDKException
	 */
	private static int getProcessingService(IAdaptablePluginMgr pluginMgr, IAdaptableInfoStore infoStore, IInfoObject infoObject)
		throws SDKException
	{
		
		// First check if the infoobject has PSS service explicitly set.
		String infoObjectService = infoObject.properties().getString(PropertyIDs.SI_PSS_SERVICE);
		if (infoObjectService != null)
		{
			if (LOG.isInfoEnabled())
			{
				LOG.info("Object with ID [" + infoObject.getID() + "] specified service with name [" + infoObjectService + "]");
			}
			
			// Name-to-ID results are cached in a static map shared by all instances. Failed
			// lookups are not cached, so they are queried again next time.
			Integer serviceID = m_serviceNameToID.get(infoObjectService);
			
			if (serviceID == null)
			{
				if (LOG.isDebugEnabled())
				{
					LOG.debug("ID for service with name [" + infoObjectService + "] is not cached.");
				}
				
				WhereClause whereClause = WhereClauseBuilder.and(
						WhereClauseBuilder.equals(CePropertyID.SI_KIND, "Service"), 
						WhereClauseBuilder.equals(CePropertyID.SI_NAME, infoObjectService));
				
				// Only the first matching service is used, since the query is limited to one
				// result.
				List<IInfoObject> objs = infoStore.query("SI_ID from CI_SYSTEMOBJECTS", whereClause, 1, null);
				if  (objs == null || objs.size() == 0)
				{
					if (LOG.isErrorEnabled())
					{
						LOG.error("Look up for service with name [" + infoObjectService + "] failed.");
					}
					
					return 0;
				}
				
				serviceID = objs.get(0).getID();

				m_serviceNameToID.put(infoObjectService, serviceID);
			}
			
			if (LOG.isInfoEnabled())
			{
				LOG.info("Found service with ID [" + serviceID + "] for InfoObject [" + infoObject.getID() + "]");
			}
			
			return serviceID;
		}
		
		// If there is no specific PSS service is assigned obtain a default one from plugin manager.
		IPluginInfo pluginInfo = pluginMgr.getPluginInfo(infoObject.getKind());

		String pluginInfoServiceCUID = pluginInfo.getDefaultPSSServiceCUID();
		
        if (pluginInfoServiceCUID != null)
        {
        	// CUID lookups are cached the same way as name lookups, in a separate static map.
        	Integer  serviceID = m_serviceCUIDToID.get(pluginInfoServiceCUID);
        	if (serviceID == null)
        	{
        		WhereClause whereClause = WhereClauseBuilder.and(
						WhereClauseBuilder.equals(CePropertyID.SI_KIND, "Service"), 
						WhereClauseBuilder.equals(CePropertyID.SI_CUID, pluginInfoServiceCUID));
				
				List<IInfoObject> objs = infoStore.query("SI_ID from CI_SYSTEMOBJECTS", whereClause, 1, null);
				if (objs == null || objs.size() == 0)
				{
					if (LOG.isErrorEnabled())
					{
						LOG.error("Look up for service with CUID [" + pluginInfoServiceCUID + "] failed.");
					}
					
					return 0;
				}
				
				serviceID = objs.get(0).getID();

				m_serviceCUIDToID.put(pluginInfoServiceCUID, serviceID);
        	}
        	
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Found default PSS service ID [" + serviceID + "] for plugin type [" + infoObject.getKind() + "]");
			}
			
			return serviceID;
        }
		
		if (LOG.isErrorEnabled())
		{
			LOG.error("Plugin of type [" + infoObject.getKind() + "] does not have associated service.");
		}

		return 0;
	}

	/**
	 * Returns true only when the host's ID resolves to an object of kind "Server" that reports
	 * alive. A null argument or an empty result gives false.
	 */
	public static boolean isServerAlive(IConfiguredService servicehost,
			IAdaptableInfoStore infoStore) throws SDKException
	{
		if (servicehost != null && infoStore != null)
		{
			// The host's ID is used as the server's SI_ID in the query below.
			int ID = ((ConfiguredService) servicehost).getID();
			WhereClause whereClause = WhereClauseBuilder
					.and(WhereClauseBuilder.equals(CePropertyID.SI_ID,Integer.valueOf(ID)));

			boolean isAlive = false;
			
			List<IInfoObject> objs = infoStore.query("SI_ID, SI_KIND, SI_SERVER_IS_ALIVE from CI_SYSTEMOBJECTS", whereClause, 1, null);
			if(objs != null && !objs.isEmpty())
			{
				IInfoObject infoObj = objs.get(0);
				if("Server".equals(infoObj.getKind()))
				{
					IServer server = (IServer) infoObj;
					isAlive = server.isAlive();
				}
			}
			
			return isAlive;
		}
		
		return false;
	}
}
