package com.torvevia.publisher.dynamicrecipients.crystalreports;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.dynamicrecipients.IDataProvider;
import com.torvevia.publisher.dynamicrecipients.IDataProviderContext;
import com.torvevia.publisher.dynamicrecipients.IRecipientFilter;
import com.crystaldecisions.client.helper.FetchFieldsOptions;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.ISchedulingInfo;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.managedreports.IReportAppFactory;
import com.crystaldecisions.sdk.occa.managedreports.ps.internal.CacheReportSource;
import com.crystaldecisions.sdk.occa.report.application.FormulaFieldController;
import com.crystaldecisions.sdk.occa.report.application.ReportClientDocument;
import com.crystaldecisions.sdk.occa.report.application.RowsetController;
import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.data.Filter;
import com.crystaldecisions.sdk.occa.report.data.FormulaField;
import com.crystaldecisions.sdk.occa.report.data.ICursor;
import com.crystaldecisions.sdk.occa.report.data.IField;
import com.crystaldecisions.sdk.occa.report.data.IFilter;
import com.crystaldecisions.sdk.occa.report.data.IRowsetMetaData;
import com.crystaldecisions.sdk.occa.report.data.RowsetMetaData;
import com.crystaldecisions.sdk.occa.report.lib.PropertyBag;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKLogonException;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKParameterFieldException;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKServerException;
import com.crystaldecisions.sdk.occa.report.reportsource.IReportSource;
import com.crystaldecisions.sdk.occa.report.reportsource.IReportSourceFactory2;
import com.crystaldecisions.sdk.occa.report.reportsource.IReportSourceRowsetProvider;
import com.crystaldecisions.sdk.occa.report.reportsource.ReportStateInfo;
import com.crystaldecisions.sdk.occa.report.reportsource.RequestContext;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.occa.security.internal.SecurityFactory;
import com.crystaldecisions.sdk.plugin.desktop.report.IReport;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The data provider implementation that drives Crystal Reports based DynamicRecipient Publications.
 * The dynamic RecipientGenerator will use this data provider to get data for the given publication instance.
 * It also allows data "refresh" to take place before actually doing the data fetch.
 * 
 * @see com.torvevia.publisher.dynamicrecipients.IDataProvider
 */
public class CRDataProvider implements IDataProvider, Serializable
{
	private static final long serialVersionUID		= 1L;
	
	/**
	 * The initial wait time for checking for instance generation in milliseconds.
	 */
	private static final int instanceVerificationInterval = 1 * 1000;// 1 sec
	
	/**
	 * The maximum interval for checking for instance generation
	 * in milliseconds.
	 */
	private static final int instanceVerificationMaxInterval = 1 * 60 * 1000 * 5;//5 mins
	
	/**
	 * Flag for indicating whether dynamic recipient source should be scheduled.
	 */
	private boolean scheduleDynamicRecipientSource = true;	
	
	/** 
	 * The fetch batch size.
	 */
	private int fetchBatchSize = 0;
	
	/** 
	 * Whether we need to refresh the data before fetch.
	 */
	private boolean needRefresh = false;	
	
	/** 
	 * Whether the current job is a next generation CR report..
	 */
	private boolean isCRNextGenReport = false;
	
	/** 
	 * The current context.
	 */
	private IDataProviderContext currentContext = null;

	
	/** 
	 * Report's last modified date this is used to determine if we should re-open the report.. 
	 */
	private Date rptLastModified = null;
	
	/** 
	 * Internal data provider that dynamic recipients rely upon to retrieve data. 
	 */
	private InternalDataProvider internalProvider = null;

	private static final transient ILogger logger =
			LoggerManager.getLogger("com.torvevia.publisher.dynamicrecipients.crystalreports");


	/**
	 * Constructor. 
	 */
	public CRDataProvider()
	{
	}
	
	/** 
	 * Internal interface that is used for fetching cursors and data from the CR Report to be used as refresh data. 
	 */
	private static interface InternalDataProvider
	{		
		/**
		 * Open the report specified in the context.
		 * 
		 * @param context The data provider context.
		 * @param infoObj The info object representing the report
		 * 
		 * @throws SDKException
		 * @throws ReportSDKException
		 */
		void openReport(IDataProviderContext context, IInfoObject infoObj)
				throws SDKException, ReportSDKException;

		/** 
		 * Closes the report. 
		 * 
		 * @throws SQLException
		 */
		void close() throws SQLException;
		
		/**
		 * Fetch a cursor for the given result meta data, filter etc.
		 * 
		 * @param metaData The meta data of the cursor.
		 * @param filter Filter attached to the cursor, or null for no filtering.
		 * @param batchSize Flush out the results after <code>batchSize</code> number of rows.
		 * @param numCachedBatches Number of batches to cache.
		 * @param needRefresh Need to refresh the report before fetch
		 * 
		 * @return The cursor over the fetched rows
		 */
		ICursor fetchCursor(IRowsetMetaData metaData, IFilter filter, int batchSize, int numCachedBatches, boolean needRefresh)
				throws ReportSDKException;		

		/**
		 * Get the result fields.
		 * 
		 * @param context The data provider context.
		 * @return The fields object to get
		 */
		Fields getResultFields(IDataProviderContext context) throws ReportSDKException;
		
		/**
		 * Get the group condition fields.
		 * 
		 * @param context The data provider context.
		 * @return The fields object to get
		 */
		Fields getGroupConditionFields(IDataProviderContext context) throws ReportSDKException;
		
		/**
		 * Ping the report.
		 */
		boolean keepAlive() throws ReportSDKException;
	}
	
	/** 
	 * Implementation class used by a dynamic data provider to fetch data from  reports.
	 */
	private static class RCDDataProvider implements InternalDataProvider
	{
		private ReportClientDocument clientDoc = null;
		
		public RCDDataProvider()
		{
		}
		
		/**
		 * Ping the report to keep it 'alive'. Use '@ping' as a formula and produce a dummy; 
		 * @return boolean indicating whether the report is still alive.
		 * @throws ReportSDKException
		 */
		
		public boolean keepAlive() throws ReportSDKException
		{
			try
			{
				// A closed or missing document counts as not alive. The caller then decides
				// whether to reopen.
				if (clientDoc == null || !(clientDoc.isOpen()))
				{
					return false; 
				}
				
				FormulaFieldController controller = clientDoc.getDataDefController().getFormulaFieldController();
				 
				// A throwaway formula is only syntax-checked to make a round trip to the report.
				// It is never added to the report.
				FormulaField formula = new FormulaField();
				formula.setName("@ping");
				formula.setText("true");
				
				String errMsg = controller.check(formula);
				if (logger.isDebugEnabled()) {
					logger.debug("keeping job alive..." + errMsg);
				}
				return true;
			}
			catch (NullPointerException e)
			{
				// The Report "should" have been open (or we would not be calling this)
				// Hence the NPE must mean that the Job is gone, and this Report is dead.
				logger.error(e.getMessage());
				return false;
			}			
		}
		
		public void close() throws SQLException
		{
			try
			{
				if (clientDoc != null && clientDoc.isOpen())
				{
					clientDoc.close();
				}
			}
			catch (ReportSDKException ex)
			{
				ExceptionHandler.throwSQLException(ex, 303);
			}
			finally
			{
				// The document reference is cleared even when close fails, so a later open always
				// starts fresh.
				clientDoc = null;
			}
		}
		
		public void openReport(IDataProviderContext context, IInfoObject infoObj)
			throws ReportSDKException, SDKException
		{
			// Open the report specified in the context
			IEnterpriseSession enterpriseSession = context.getEnterpriseSession();							

			IReportAppFactory reportAppFactory = (IReportAppFactory)enterpriseSession.getService("RASReportFactory");
			clientDoc =	reportAppFactory.openDocument(infoObj, 0, getLocale(context));	
		}
	
		public ICursor fetchCursor(IRowsetMetaData metaData, IFilter filter, int batchSize, int numCachedBatches, boolean needRefresh)
				throws ReportSDKException
		{
			ICursor theCursor = null;
			RowsetController controller = clientDoc.getRowsetController();		
			
			// Set the batch size for Rowset controller
			if (batchSize != 0 && batchSize != controller.getRowsetBatchSize())
			{
				controller.setRowsetBatchSize(batchSize);
				if (logger.isInfoEnabled()) {
					logger.info("Set the Rowset batch size to " + batchSize + ".");
				}
			}
			
			// Refresh report. This can be possibly long running and should be used only when
			// required
			if (needRefresh)
			{
				controller.refresh();
				if (logger.isInfoEnabled()) {
					logger.info("Refreshed report.");
				}
			}

			// since we are paging thru results, we will read only one batch of results prior to being asked to
			// fetch page's worth
			controller.setNumOfCachedBatches(1);

			// A search cursor is only created when a filter is given; otherwise a plain rowset cursor is used.
			if (filter != null){

				theCursor = clientDoc.getSearchController().createCursor(null, metaData, filter, true);
			}
			else{
				theCursor = controller.createCursor(null, metaData);
			}
			
			return theCursor;
		}
		
		public Fields getResultFields(IDataProviderContext context) throws ReportSDKException
		{
			if (clientDoc != null)
			{			
				return clientDoc.getDataDefController().getDataDefinition().getResultFields();
			}
			
			return null;	
		}
		
		public Fields getGroupConditionFields(IDataProviderContext context) throws ReportSDKException
		{
			if (clientDoc != null)
			{
				IReportSource rptSource = null;			
				RequestContext requestContext = new RequestContext();			
				int options = 4;
				rptSource = clientDoc.getReportSource();
				if (rptSource != null)
				{
					// Options value 4 asks the report source for its fields. Only the group
					// condition entry is read from the result.
					PropertyBag fields = rptSource.getFields(requestContext, "", options);
				
					if (fields != null && fields.containsKey("GroupConditionFields"))
					{
						// This early return skips dispose below, so the report source is only
						// disposed when no group condition fields are found.
						return (Fields)fields.get("GroupConditionFields");
					}
				
					rptSource.dispose();
				}
			}
			
			return null;	
		}
	}
	
	/** 
	 * An internal data provider that fetches data from the cache report source of CR-NextGen reports.
	 */
	private static class ReportSourceDataProvider implements InternalDataProvider
	{
		private CacheReportSource cacheReportSource;
		private PropertyBag m_Fields = null;
		
		public ReportSourceDataProvider()
		{
			this.cacheReportSource = null;
			this.m_Fields = null;
		}
		
		public boolean keepAlive()
		{
			return true;
		}
		
		public void close() throws SQLException
		{
			try
			{
				if (this.cacheReportSource != null)
				{
					this.cacheReportSource.dispose();
				}
			}
			catch (ReportSDKException ex)
			{
				ExceptionHandler.throwSQLException(ex, 303);
			}
			finally
			{
				this.cacheReportSource = null;			
				this.m_Fields = null;
			}
		}
		
	
		public void openReport(IDataProviderContext context, IInfoObject infoObj)
			throws SDKException, ReportSDKException
		{
			// Create the report source for this InfoObject through the PSReportFactory service
			IEnterpriseSession enterpriseSession = context.getEnterpriseSession();							

			IReportSourceFactory2 reportSourceFactory = 
					(IReportSourceFactory2)enterpriseSession.getService("PSReportFactory");
		
			this.cacheReportSource = 	(CacheReportSource)reportSourceFactory.createReportSource(infoObj, getLocale(context));
		}
		
		public ICursor fetchCursor(IRowsetMetaData metaData, IFilter filter, int batchSize, int numCachedBatches, boolean needRefresh)
				throws ReportSDKException
		{
			ICursor theCursor = null;
		
			// Refresh report. This can be possibly long running and should be used only when
			// required
			if (needRefresh)
			{
				cacheReportSource.refresh();
				if (logger.isInfoEnabled()) {
					logger.info("Refreshed Report");
				}
			}
		
			// A batch size of 0 or below falls back to 4000 rows for the next-gen source.
			if (batchSize <= 0)
				batchSize = 4000;
		
			// A search cursor is only created when a filter is given; otherwise a plain rowset cursor is used.
			RequestContext requestContext = new RequestContext();
			requestContext.setReportStateInfo(new ReportStateInfo());

			IReportSourceRowsetProvider rowsetProvider = cacheReportSource;

			if (filter != null){

				theCursor = rowsetProvider.createSearchCursor(requestContext, null, metaData, filter, true, batchSize);
			}
			else{
				theCursor = rowsetProvider.createRowsetCursor(requestContext, null, metaData, batchSize, numCachedBatches);
			}

			return theCursor;	
		}
		
		
		/**
		 * Retrieve the fields for the reports.
		 * 
		 * @throws ReportSDKException
		 */
		private void getFields()
			throws ReportSDKException
		{
			// Fields are fetched once per open report and cached. close clears the cache, so a
			// reopened report fetches them again.
			if (m_Fields == null)
			{			
				RequestContext requestContext = new RequestContext();						
			
				int options = 0;
			
				// Request both the result fields and the group condition fields
				options = FetchFieldsOptions.addResultFieldOption(options);
				options = FetchFieldsOptions.addGroupConditionFieldOption(options);
		
				m_Fields = cacheReportSource.getFields(requestContext, "", options);
			}
		}
		
		
		public Fields getResultFields(IDataProviderContext context)
			throws ReportSDKException
		{
			getFields();
			
			// Get the result fields
			if (m_Fields != null)
			{
				if (m_Fields.containsKey("ResultFields")){
					return (Fields)m_Fields.get("ResultFields");
				}
			}

			return null;
		}
		
		
		public Fields getGroupConditionFields(IDataProviderContext context)
			throws ReportSDKException
		{
			getFields();
			
			// Get the group condition fields
			if (m_Fields != null)
			{
				if (m_Fields.containsKey("GroupConditionFields")){
					return (Fields)m_Fields.get("GroupConditionFields");
				}
			}
			
			return null;
		}
	}
	

	/**
	 * Gets the fetchBatchSize.
	 * 
	 * @return the fetch batch size
	 */
	public int getFetchSize()
	{
		return fetchBatchSize;
	}

	/**
	 * Sets the fetchBatchSize
	 * 
	 * @param fetchBatchSize
	 */
	public void setFetchSize(int fetchBatchSize)
	{
		this.fetchBatchSize = fetchBatchSize;
	}
	/**
	 * Gets the needRefresh.
	 * 
	 * @return whether the data is refreshed before fetch
	 */
	public boolean needRefresh()
	{
		return needRefresh;
	}

	/**
	 * Instructs the dynamic recipient source provider to refresh the cache. 
	 * 
	 * Customers of data providers can use the setNeedRefresh() method to
	 * control whether 'expensive' operations such as refreshing of data are 
	 * performed before data fetch. 
	 * 
	 * @see com.torvevia.publisher.dynamicrecipients.IDataProvider#setNeedRefresh(boolean)
	 */
	public void setNeedRefresh(boolean refresh)
	{
		this.needRefresh = refresh;
	}
	
	/**
	 * Checks if we are still active. 
	 * 
	 * @see com.torvevia.publisher.dynamicrecipients.IDataProvider#keepAlive()
	 */
	public boolean keepAlive() throws SQLException, Exception
	{
		if (this.internalProvider != null)
		{
			return this.internalProvider.keepAlive();
		}

		// With no report open yet there is nothing to lose, so the provider reports itself as
		// alive.
		return true;
	}

	/**
	 * Not supported for CR; always returns null. 
	 * 
	 * @see com.torvevia.publisher.dynamicrecipients.IDataProvider#getSources(com.torvevia.publisher.dynamicrecipients.IDataProviderContext)
	 */
	public List getSources(IDataProviderContext context)
			throws SQLException, Exception
	{
		//Currently this is not supported for CR.
		return null;
	}

	/**
	 * Retrieves the recipient rows from the datasource. 
	 * 
	 * This data provider implementation will try and check if
	 * 
	 * 1. The infoObject instance is already scheduled (if not, schedule it)
	 * 2. We open the relevant report from the instance
	 * 3. We fetch the relevant (and potentially filtered) recordset from that report
	 * 
	 * @see com.torvevia.publisher.dynamicrecipients.IDataProvider#getRecipients(com.torvevia.publisher.dynamicrecipients.IDataProviderContext)
	 */
	public ResultSet getRecipients(IDataProviderContext context)
			throws SQLException, Exception
	{
		// A null context or a missing report gives a null result set, not an exception.
		if (context == null){
			return null;
		}
		
		IInfoObject dynamicRecipientReport = getInfoObject(context);
		if (dynamicRecipientReport == null){
			return null;
		}
		else{
			IProperties props = dynamicRecipientReport.getProcessingInfo().properties();
			//save dynamic recipients flag in report
			try
			{
				// Saving the flag is best effort. On failure the property is removed again, so the
				// in-memory object does not claim a state that was never stored.
				props.setProperty(PropertyIDs.SI_IS_DYNAMICRECIPIENTS_DOCUMENT, true);
				dynamicRecipientReport.save();
			}
			catch (SDKException ex)
			{
				logger.info("Failed to set DynamicRecipient flag in ProcessingInfo");
				props.remove(PropertyIDs.SI_IS_DYNAMICRECIPIENTS_DOCUMENT);
			}
		}
		
		if (scheduleDynamicRecipientSource && needScheduleInfoObject(dynamicRecipientReport))
		{
			logger.info("Scheduling dynamic recipient source");
			int instanceID = scheduleInfoObject(context, dynamicRecipientReport, context.getPublicationInstanceID());
			if (instanceID < 0)
			{
				logger.error("Error scheduling dynamic recipient source");
				// A negative ID comes from scheduleInfoObject when the copy had no scheduling info,
				// or when its polling was interrupted.
				ReportSDKException.throwReportSDKException("CRSDK00001045", -2147215357, "Error scheduling dynamic recipient source");
			}
			
			//set instance ID in context. we'll use this below while opening the report
			context.setDocumentID(instanceID);
		}
		else{
			logger.info("Not scheduling dynamic recipient source.");
		}
		
		if (needOpenReport(context))
		{
			this.internalProvider = openReport(context);
			if(this.internalProvider == null)
			{
				// A null provider means the session or info object was missing. The context is
				// cleared so that the next call takes the open path again.
				this.currentContext = null;
				return null;
			}
			this.currentContext = context;
		}
		
		// Get fields information as well
		Fields resultFields = getFieldsInReport(context);
		
		RowsetMetaData metaData = new RowsetMetaData();
		// The metadata is given a shallow copy of the fields. When a filter is used, the full
		// field list is put back on it after the cursor is created, below.
		Fields metaDataFields = (Fields)resultFields.clone(false /*deepCopy*/);
		metaData.setDataFields(metaDataFields);
		//
		// Finally fetch recordlist
		//
		ICursor cursor = null;
		CursorWrapper cursorWrapper = null;
		CRResultSetMetaData metaDataWrapper = null;
		
		try
		{			
			IFilter filter = constructFilter(context, resultFields);			
			
			// One cached batch is passed in, and batches of fetchBatchSize rows are requested. A
			// batch size of 0 means the provider's default.
			cursor = this.internalProvider.fetchCursor(metaData, filter, fetchBatchSize, 1, needRefresh);
			
			if (filter != null)
			{
				metaData.setDataFields(resultFields);
			}	
			
			metaDataWrapper = new CRResultSetMetaData(metaData, getLocale(context));
			cursorWrapper = CursorWrapper.createCursorWrapper(cursor);
		}
		catch(ReportSDKLogonException re)
		{
			String helpfulDBLogonExceptionMessage = CRDataProviderResourceManager.getString(
					"Error_DBLogonErrorHelpfulMessage",
					getLocale(context));
			helpfulDBLogonExceptionMessage = helpfulDBLogonExceptionMessage + re.getLocalizedMessage();
			
			ReportSDKLogonException.throwReportSDKException("CRSDK00001013", re.errorCode(), helpfulDBLogonExceptionMessage);
		}
		catch(ReportSDKParameterFieldException pe)
		{
			String helpfulParamExceptionMessage = CRDataProviderResourceManager.getString(
					"Error_ParamInvalidErrorHelpfulMessage",
					getLocale(context));
			helpfulParamExceptionMessage = helpfulParamExceptionMessage + pe.getLocalizedMessage();
			
			ReportSDKParameterFieldException.throwReportSDKException("CRSDK00002545",pe.errorCode(), helpfulParamExceptionMessage);
		}
		catch(ReportSDKServerException se)
		{
			// This server error code is reported to the user as an invalid parameter, the same way
			// as the parameter-field exception above. All other server errors are rethrown
			// unchanged.
			if(se.errorCode() == -2147217394) 
			{
				String helpfulParamExceptionMessage = CRDataProviderResourceManager.getString(
						"Error_ParamInvalidErrorHelpfulMessage",
						getLocale(context));
				helpfulParamExceptionMessage = helpfulParamExceptionMessage + se.getLocalizedMessage();
				
				ReportSDKParameterFieldException.throwReportSDKException("CRSDK00001014", se.errorCode(), helpfulParamExceptionMessage);
			}
			throw se;
		}
		
		ResultSet result = new CRResultSet(metaDataWrapper, cursorWrapper, getLocale(context));
		
		if (logger.isInfoEnabled())
		{
			logger.info("Constructed result set." );
		}
		
		return result;
	}
	
	/**
	 * Checks if we need to open a new report based on the context.
	 * Also closes the existing internalProvider when necessary. 
	 * 
	 * @param context The data provider context
	 * @return True if we need to open a new report
	 * @throws SDKException
	 * @throws ReportSDKException
	 */
	private boolean needOpenReport(IDataProviderContext context)
            throws SDKException, ReportSDKException, SQLException
	{		
		//if there's no internal provider, we definitely need to open the report
		if (this.internalProvider == null)
		{
			return true;
		}

		//if the document, the report's last update, the enterprise session or the locale changed, we need to open the report
		boolean sameReport = false;
		boolean sameLastModified = false;
		boolean sameSession = false;
		boolean sameLocale = false;
		if (this.currentContext != null)
		{
			// Every check runs, including reportPropertiesChanged, which also stores the new
			// timestamp. A changed timestamp therefore forces one reopen and then counts as
			// unchanged.
			sameReport = (this.currentContext.getDocumentID() == context.getDocumentID());
			sameLastModified = !reportPropertiesChanged(context);
			IEnterpriseSession currentSession = this.currentContext.getEnterpriseSession();
			sameSession = ((currentSession != null) && (currentSession.equals(context.getEnterpriseSession())));
			Locale currentLocale = getLocale(this.currentContext);
			sameLocale = currentLocale.equals(getLocale(context));
			if (sameReport && sameLastModified && sameSession && sameLocale)
			{
				return false;
			}
		}
		
		//we have to actually open the report. so close the existing one.
		this.close();
		
		return true;	
	}
	
	/**
	 * Checks if the report has been modified. First time this is called for a given
	 * report the methods sets a member as to indicate when the report was last modified
	 * 
	 * @param context The data provider context
	 * @return True if the report was changed
	 * @throws SDKException
	 * @throws ReportSDKException
	 */
	private boolean reportPropertiesChanged(IDataProviderContext context)
	        throws SDKException, ReportSDKException
	{
		IInfoObject infoObj = getInfoObject(context);
		if (infoObj != null)
		{		
			Date update = null;
			try {
				update = infoObj.getUpdateTimeStamp();
			} catch (SDKException sdke) {
				//ignore this exception, just set update to null
			}
			// When both timestamps are null, the report counts as unchanged. A stored timestamp
			// with a null update counts as changed, because equals(null) is false.
			if ((this.rptLastModified == null) && (update == null))
			{
				return false;
			}
			else if ((this.rptLastModified == null) || !(this.rptLastModified.equals(update)))
			{
				this.rptLastModified = update;
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Closes the represented report.
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException
	{
		if (this.internalProvider != null)
		{
			this.internalProvider.close();
		}
		
		this.currentContext = null;
	}

	/**
	 * @return The locale to use based on the context
	 */
	private static Locale getLocale(IDataProviderContext context)
	{
		Locale locale = context.getLocale();
		if (locale == null)
		{
			// A context without a locale falls back to the JVM default, so locale comparisons and
			// messages never see null.
			locale = Locale.getDefault();
		}
		
		return locale;
	}
	
	/**
	 * Utility method to construct a "filter" object from the 
	 * context representing a search/filter string that was specified
	 * as part of the data provider context. 
	 * 
	 * @param context The data provider context
	 * @param fieldsInReport The fields in the report
	 * @return The reporting engine filter object that can be used to filter data
	 */
	private IFilter constructFilter(IDataProviderContext context, Fields fieldsInReport)
	{
		// get filter from context 
		IRecipientFilter contextFilter = context.getRecipientFilter();		
		if (contextFilter == null)
		{
			// nothing to do, no filter specified.. hence return directly
			return null;
		}
		
		// get the search string (if any)
		String searchText = contextFilter.getParameterValue();
		if (searchText != null)
		{
			searchText = searchText.trim();
		}
		if ((searchText == null) || (searchText.equals(""))) 
		{
			// nothing to do - no filter string specified
			return null;
		}
		
		List fieldNames = contextFilter.getParameterNames();
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < fieldNames.size(); i++)
		{
			String fieldName = (String) fieldNames.get(i);			
			IField field = fieldsInReport.findField(fieldName, CRResultSetMetaData.fieldDisplayNameType, getLocale(context));
			if (field != null)
			{
				buf.append(field.getFormulaForm());
				buf.append(" like ");
				buf.append("\"");
				// Wildcards are added only on sides that lack one. For example, "smith" becomes
				// "*smith*", while "*smith" becomes "*smith*" with only one trailing star added.
				if (searchText.charAt(0) != '*')
				{
					buf.append("*");
				}
				// double any quotes so the search text stays inside the formula string literal
				buf.append(searchText.replace("\"", "\"\""));
				// searchText is non-empty here because blank input returned earlier, so charAt is
				// in range.
				if (searchText.charAt(searchText.length() - 1) != '*')
				{
					buf.append("*");
				}
				buf.append("\"");
				buf.append(" or ");
			}
		}
		
		// This drops the trailing " or " left after the last matched field. When no field matched,
		// the buffer is empty, and null is returned below.
		int bufferLength = buf.length();
		if (bufferLength > 4)
		{
			buf.replace(bufferLength - " or ".length(), bufferLength , "");
		}		
		
		// construct filter text
		String filterText = buf.toString();
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Filter text : " + filterText);
		}

		Filter filter = null;
		// When none of the requested names exists in the report, no filter is built and all rows
		// are returned.
		if (filterText.length() > 0)
		{
			filter = new Filter();
			filter.setFreeEditingText(filterText);
		}
		
		return filter;
	}	


	/**
	 * @param context The data provider context for this report.
	 * @return The Internal data provider for the report represented by this data provider.
	 * @throws SDKException
	 * @throws ReportSDKException
	 */
	private InternalDataProvider openReport(IDataProviderContext context)
			throws SDKException, ReportSDKException
	{
		InternalDataProvider internalDataProvider = null;

		IEnterpriseSession enterpriseSession = context.getEnterpriseSession();
		IInfoObject infoObj = getInfoObject(context);

		if (enterpriseSession == null || infoObj == null)
		{
			return null;
		}

		// isCRNextGenReport is only updated for IReport objects. For other info objects the value
		// left by an earlier call decides which provider is used.
		if (infoObj instanceof IReport)
		{
			IReport reportObj = (IReport) infoObj;
			// A report engine type of 0 is treated as a CR-NextGen report.
			this.isCRNextGenReport = reportObj.getReportEngineType() == 0;
		}

		if (this.isCRNextGenReport)
		{
			internalDataProvider = new ReportSourceDataProvider();
		}
		else
		{
			internalDataProvider = new RCDDataProvider();
		}

		internalDataProvider.openReport(context, infoObj);

		if (logger.isInfoEnabled())
		{
			logger.info("Successfully opened the report.");
		}

		return internalDataProvider;
	}	
	
	static IInfoObject getInfoObject(IDataProviderContext context)
			throws SDKException, ReportSDKException
	{		
		if (context == null)
		{
			return null;
		}
	
		IEnterpriseSession enterpriseSession = context.getEnterpriseSession();
		
		if (enterpriseSession == null)
		{
			return null;
		}
	     
		IInfoStore iStore = (IInfoStore) enterpriseSession.getService("InfoStore");	     	
		
		int reportID = context.getDocumentID(); 		 
		
		// SI_UPDATE_TS, SI_INSTANCE, SI_HASSAVEDDATA and SI_SCHEDULEINFO are read later by the
		// timestamp and scheduling checks, so they must stay in this list.
		String properties = "SI_ID, SI_CUID, SI_UPDATE_TS, SI_REPORT_ENGINE_TYPE, SI_PSS_SERVICE, SI_HASSAVEDDATA, SI_NAME, SI_SCHEDULEINFO, SI_FILES, SI_PARENTID, SI_SCHEDULE_STATUS, SI_INSTANCE, SI_PROCESSINFO";
		String query = "Select " + properties + " From CI_INFOOBJECTS "  + "Where SI_ID = " + reportID;
		
		
		IInfoObjects result = iStore.query(query);
    
		// The error helper is expected to throw. result.get(0) below relies on the result not
		// being empty.
		if (result.isEmpty())
		{
			// can't get info object from report id 
			logger.error ("Cannot find report: " + reportID );
			
	    	Object[] param = {reportID};
	    	ExceptionHandler.throwReportSDKException("CRSDK00001015",
	    			"Error_ReportNotFound", 302,
					getLocale(context),
					param);
    			
		}

        IInfoObject firstResult = result.get(0);
        
        if (logger.isDebugEnabled())
		{
        	logger.debug ("Opening report with title: " + firstResult.getTitle());        	
        			
		}
        
		return firstResult;
	}

	/**
	 * Retrieve all the available fields within the report.
	 * 
	 * @param context The data provider context.
	 * @return The fields collection for the report.
	 * @throws ReportSDKException
	 */
	private Fields getFieldsInReport(IDataProviderContext context)
			throws ReportSDKException
	{
		Fields resultFields = internalProvider.getResultFields(context);
		Fields resultFieldCopies = null;
		
		// Clone result fields
		if (resultFields == null) // can happen with next gen reports
		{ 	
			resultFieldCopies = new Fields();
		}
		else 
		{
			resultFieldCopies = (Fields) resultFields.clone(false /* shallowCopy */);
		}    	
		
		// Retrieve fields that can be used for group conditions
		Fields groupConditionFields = internalProvider.getGroupConditionFields(context);
		
		if (groupConditionFields == null)
		{
			return resultFieldCopies;
		}
		
		// Add fields from group condition fields
		int cFields = groupConditionFields.size();
		for (int lField = 0; lField < cFields; lField++) 		
		{
			IField field = groupConditionFields.getField(lField);
			
			// Find the field in result fields
			int index = resultFieldCopies.indexOf(field);
			
			if (index < 0)
			{
				// If not found, then add to result fields
				resultFieldCopies.add(field);
			}
		}		

		return resultFieldCopies;
	}	
	
	/**
	 * Set to true if dynamic recipient source needs to be scheduled to get an instance ID.
	 * 
	 * True by default.
	 * 
	 * @param scheduleDRS true to schedule the dynamic recipient source
	 */
	public void setScheduleDynamicRecipientSource(boolean scheduleDRS)
	{
		// When this is false, the document in the context is opened as-is, even if it has no saved
		// data.
		scheduleDynamicRecipientSource = scheduleDRS;
	}
	
	
	/**
	 * Returns whether an infoobject instance should be scheduled or not.
	 * If it is an instance and has already completed then return false.
	 * If not an instance and it has saved data, then return false.
	 * @param infoObj infoobject to check
	 * @return true if the infoObject has to be scheduled
	 * @throws SDKException
	 * @throws ReportSDKException
	 */
	private boolean needScheduleInfoObject(IInfoObject infoObj)
			throws SDKException, ReportSDKException
	{		
		// Instances need scheduling unless their status is 1, which means completed. A
		// non-instance needs scheduling only when it has no saved data.
		if (infoObj.properties().getBoolean(PropertyIDs.SI_INSTANCE)){
			ISchedulingInfo schedulingInfo = infoObj.getSchedulingInfo();
			
			if (schedulingInfo == null)
			{
				ReportSDKException.throwReportSDKException("CRSDK00001046", -2147215357, "InfoObject scheduling info is null");
			}
			
			// status 1: completed
			if (schedulingInfo.getStatus() == 1){
				// When we schedule a document we wait for it to finish.
				// For any other instance, the Status is ignored and it will
				// be scheduled automatically
				//
				return false;
			}
		}
		else {
			if (infoObj.properties().getBoolean(PropertyIDs.SI_HASSAVEDDATA)){				
				return false;
			}			
		}
		
		return true;
	}

	/**
	 * Schedules the specified infoObject and waits till an instance is generated.
	 * IInternalInfoStore is used to schedule the copy.
	 * 
	 * @param context data provider context
	 * @param infoObjToSchedule used to schedule the instance of this object.
	 * @param parentID root parent folder ID to where the instance is created
	 * @return instance ID of the instance
	 * @throws SDKException
	 * @throws ReportSDKException
	 */
	private int scheduleInfoObject(IDataProviderContext context, IInfoObject infoObjToSchedule, int parentID) throws SDKException, ReportSDKException
	{
		if (context == null)
		{
			ReportSDKException.throwReportSDKException("CRSDK00001047", -2147215357, "Data provider context is null");
		}
		
		IEnterpriseSession enterpriseSession = context.getEnterpriseSession();
		
		if (enterpriseSession == null)
		{
			ReportSDKException.throwReportSDKException("CRSDK00001048", -2147215351, "Enterprise session is null");
		}
		
		IInfoStore iStore = (IInfoStore) enterpriseSession.getService("InfoStore");

		String query = "Select SI_NAME, SI_PARENTID From CI_INFOOBJECTS "
				+ "Where SI_ID = " + parentID;
		
		IInfoObjects result = iStore.query(query);

		// The error helper is expected to throw, so the parent ID must name an existing object
		// before any copy is made.
		if (result.isEmpty())
		{
			// can't get folder
			logger.error ("Cannot find parent infoObject: " + parentID );
			Object[] param = {parentID};
	    	ExceptionHandler.throwReportSDKException("CRSDK00001049",
	    			"Error_ReportNotFound", 302,
					getLocale(context),
					param);
		}
		
		//Scheduling of the document requires IInternalInfoStore, which is created from a
		//security session derived from the serialized enterprise session.
		ISecuritySession sSession = SecurityFactory.getFactory().makeSecurityMgr().getSession(enterpriseSession.getSerializedSession());
		IInternalInfoStore internalInfoStore = SDKHelper.createInternalInfoStore(sSession);
		
		IInfoObjects newInfoObjects = internalInfoStore.newInfoObjectCollection();
		
		//remove files property before copying; it is set back on the copy below
		IProperty filesProp = infoObjToSchedule.properties().getProperty(PropertyIDs.SI_FILES);
		Object files = (filesProp != null) ? filesProp.getValue() : null;
		infoObjToSchedule.properties().remove(PropertyIDs.SI_FILES);
				
		//remove formats from processing info
		IProperties processInfo = infoObjToSchedule.getProcessingInfo().properties();
		if (processInfo != null){
			processInfo.remove(PropertyIDs.SI_FORMAT_INFO);
		}
		
		// The copy is made inside the collection from the internal info store, so the commit and
		// schedule calls below act on this copy and not on the source report.
		IInfoObject scheduledInstance = newInfoObjects.copy(infoObjToSchedule, 2);
		
		//reset original properties back
		scheduledInstance.properties().setProperty(PropertyIDs.SI_FILES, files);
		scheduledInstance.setParentID(parentID);
		
        // The copy must be committed before scheduling, so that it exists in the store when
        // schedule is called on the same collection.
        iStore.commit(newInfoObjects, true);
		
		ISchedulingInfo schedulingInfo = scheduledInstance.getSchedulingInfo();
		int instanceID = -1;
		
		if (schedulingInfo != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug ("Scheduling infoObject with ID: " + scheduledInstance.getID() + " and title: " + scheduledInstance.getTitle());			
			}
			
			// The copy's schedule is set to run right now. A plugin set through SI_PROGID_SCHEDULE
			// is removed below so that none applies to the copy.
			schedulingInfo.setType(0);
			schedulingInfo.setRightNow(true);
			
			//mark the schedule as package runnable
			IProperties schedulingProps = schedulingInfo.properties(); 
			schedulingProps.setProperty(PropertyIDs.SI_PACKAGE_RUNNABLE, true);
			
			//Remove SI_PROGID_SCHEDULE property so no schedule plugin is set on the copy
			schedulingProps.remove(PropertyIDs.SI_PROGID_SCHEDULE);
			
			internalInfoStore.schedule(newInfoObjects, true, true);
			
			if (logger.isDebugEnabled()){
				logger.debug("Verifying completion of schedule");
			}
			int waitInterval = instanceVerificationInterval;
			// Polls until the instance completes; there is no overall timeout, so this loop ends
			// only when verifyInstance returns a positive ID or throws because the instance
			// failed, or when the thread is interrupted, which leaves the ID at -1.
			while(true)
			{
				try
				{
					Thread.sleep(waitInterval);
					instanceID = verifyInstance(scheduledInstance, iStore, getLocale(context));
					if (instanceID > 0)
					{
						break;
					}
					
					// The wait grows linearly by one second per poll and is capped at the maximum
					// interval. For example, the sleeps run 1 s, 2 s, 3 s and so on up to 300 s,
					// then stay at 300 s.
					waitInterval += instanceVerificationInterval;
					if (waitInterval > instanceVerificationMaxInterval)
					{
						waitInterval = instanceVerificationMaxInterval;
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		
		return instanceID;
	}


	/**
	 * Verifies whether the given infoObject has been sucessfuly scheduled.
	 * And retrieves the ID of the instance.
	 * 
	 * 	@param infoObj the infoObject that is scheduled.
	 * 	@param iStore store instance
	 * 	@param errorMessageLocale locale to be used for error messages
	 * 	
	 * 	@return instanceID > 0 for any successful scheduling. Else returns -1.
	 * 
	 * 	@throws SDKException
	 * 	@throws ReportSDKException if scheduling the infoObject failed.
	 * 
	 * 	Implementation: Looks up the instance identified by the SI_NEW_JOB_ID
	 * 	of the scheduled infoObject and checks its schedule status
	 */
	private int verifyInstance(IInfoObject infoObj, IInfoStore iStore
	        , Locale errorMessageLocale) throws SDKException, ReportSDKException
	{		
		// SI_NEW_JOB_ID is read from the object passed in, which is the object handed to the
		// schedule call. The instance is then looked up by that ID. A missing row means the job is
		// not visible yet, and -1 tells the caller to keep polling.
		int instanceID = infoObj.properties().getInt("SI_NEW_JOB_ID");		
		String query = "SELECT SI_NAME, SI_ERROR_MESSAGE, SI_SCHEDULE_STATUS FROM CI_INFOOBJECTS WHERE SI_ID = " + instanceID;
		
		IInfoObjects result = iStore.query(query);
		
		if (result.isEmpty())
		{
			logger.debug("Cannot find instance of " + infoObj.getTitle() + " with ID: " + instanceID );
			return -1;
		}
		
		IInfoObject instanceObject = result.get(0);
		// Status 1 returns the ID and status 3 throws. Any other status returns -1, so the caller
		// keeps waiting.
		int instanceStatus = instanceObject.getSchedulingInfo().getStatus();
		// status 1: completed
		if (instanceStatus == 1)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Found completed scheduled instance for object " 
											+ instanceObject.getTitle()
											+ " with ID: " + instanceID);
			}
			return instanceID;
		}
		// status 3: failed
		else if (instanceStatus == 3)
		{
			String scheduleErrorMsg = instanceObject.properties().getString(PropertyIDs.SI_ERROR_MESSAGE);
			// A null error message is replaced by an empty string so that the formatted message
			// gets all three parameters.
			if (scheduleErrorMsg == null)
			{
				scheduleErrorMsg = "";
			}
			Object[] params = { instanceObject.getTitle(),
								new Integer(instanceID),
								scheduleErrorMsg };
			String helpfulErrorMsg = CRDataProviderResourceManager.getStringWithParams(
					"Error_UnableToScheduleDRInstance",
					errorMessageLocale,
					params);
			logger.error(helpfulErrorMsg);
			ReportSDKException.throwReportSDKException("CRSDK00001173", -2147467259, helpfulErrorMsg);			
		}
		
		return -1;
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("fetchBatchSize: ");
		buf.append(this.fetchBatchSize);
		buf.append("\n");
		buf.append("needRefresh: ");
		buf.append(needRefresh);
		buf.append("\n");
		buf.append("currentContext: ");
		buf.append(currentContext);
		buf.append("\n");
		buf.append("internalProvider: ");
		buf.append(internalProvider);
		buf.append("\n");

		return buf.toString();
	}	
}
