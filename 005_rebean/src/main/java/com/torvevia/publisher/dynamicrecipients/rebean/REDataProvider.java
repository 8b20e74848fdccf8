package com.torvevia.publisher.dynamicrecipients.rebean;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.dynamicrecipients.IDataProvider;
import com.torvevia.publisher.dynamicrecipients.IDataProviderContext;
import com.torvevia.rebean.internal.util.Strings;
import com.torvevia.rebean.wi.DataProvider;
import com.torvevia.rebean.wi.DataProviders;
import com.torvevia.rebean.wi.DocumentInstance;
import com.torvevia.rebean.wi.OpenDocumentParameters;
import com.torvevia.rebean.wi.ReportEngine;
import com.torvevia.rebean.wi.ReportEngines;
import com.torvevia.rebean.wi.SQLDataProvider;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.IProperty;

import java.io.Serializable;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of the IDataProvider interface.
 */
public class REDataProvider implements IDataProvider, Serializable
{

    private static final long serialVersionUID = 1L;
    private static final ILogger LOGGER;

    /**
     * This is created lazily by createReportEngines and stays until close(). It is reused across
     * calls so the open document can stay open between them.
     */
    private ReportEngines m_reportEngines = null;

    /**
     * get the current report document state token. store this state token so that the process of the old-report can
     * skip.
     */
    private String m_documentState = null;

    /** hold current report document ID */
    private int m_documentId = -1;

    /**
     * This returns null when the document has no data providers or none matches the source name.
     * Bad context or an empty source name throws IllegalArgumentException.
     */
    public ResultSet getRecipients(final IDataProviderContext context) throws SQLException, Exception
    {
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("REDataProvider.getRecipients");
        }
        checkContext(context);
        if (Strings.isEmpty(context.getSourceName()))
        {
            throw new IllegalArgumentException("context");
        }
        // get requested dataprovider from the report document. 1st get
        // data provider collection, then get requested data
        // provider item.
        final DataProviders dataProviders = getREDataProviders(context);
        if (null == dataProviders)
        {
            return null;
        }
        // A collection with zero entries is treated the same as a missing one.
        if (1 > dataProviders.getCount())
        {
            return null;
        }

        // The lookup is by source name, so a name that does not match gives null rather than an
        // exception.
        final DataProvider reDataProvider = dataProviders.getItem(context.getSourceName());
        if (null == reDataProvider)
        {
            return null;
        }

        final REResultSetMetaData meta = new REResultSetMetaData(reDataProvider);
        final REResultSet resultSet = new REResultSet(meta, reDataProvider, context.getLocale());
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("Constructed result set.");
        }
        return resultSet;
    }

    /**
     * If the report engine is unavailable, getREDataProviders returns null and there are no
     * sources.
     */
    public List getSources(final IDataProviderContext context) throws SQLException, Exception
    {
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("REDataProvider.getSources");
        }
        checkContext(context);
        // get the data provider collection
        final DataProviders dataProviders = getREDataProviders(context);
        if (null == dataProviders)
        {
            return new ArrayList();
        }
        // add each data provider to the list.
        final int dataProviderCount = dataProviders.getCount();
        final ArrayList dataProviderNames = new ArrayList(dataProviderCount);
        for (int i = 0; i < dataProviderCount; ++i)
        {
            final DataProvider reDataProvider = dataProviders.getItem(i);
            dataProviderNames.add(reDataProvider.getName());
        }

        return dataProviderNames;
    }

    /**
     * This returns false when nothing is open or the stored token is no longer valid, so the
     * caller can tell that the document was dropped.
     */
    public boolean keepAlive()
    {
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info("REDataProvider.keepAlive");
        }
        boolean retValue = false;
        // nullForEmpty makes an empty token count as no document.
        if (null != m_reportEngines && null != Strings.nullForEmpty(m_documentState))
        {
            final ReportEngine reportEngine = m_reportEngines.getServiceFromStorageToken(m_documentState);
            if (reportEngine.isStorageTokenValid(m_documentState))
            {
                final DocumentInstance documentInstance = reportEngine
                        .getDocumentFromStorageToken(m_documentState);
                retValue = documentInstance.keepAlive();
            }
        }

        return retValue;
    }

    public void close()
    {
        // dispose report engines
        if (null != m_reportEngines)
        {
            // close will close all opened documents
            m_reportEngines.close();
            // All three fields are reset together so that the next call opens the document again
            // from scratch.
            m_reportEngines = null;

            m_documentState = null;
            m_documentId = -1;
        }
    }

    /**
     * get the report engine type according to the document id in Dataprovider context.
     * 
     * @param context
     *            the Dataprovider context
     * @return the <code>ReportEngine</code> type corresponding for the document.
     * @throws SQLException
     */
    private ReportEngines.ReportEngineType getDocumentType(final IDataProviderContext context)
            throws SQLException
    {
        // This stays null for a kind other than "Webi" or "FullClient", and that null is then
        // passed to getService.
        ReportEngines.ReportEngineType retValue = null;
        final int documentId = context.getDocumentID();

        String kindValue = null;
        try
        {
            final IInfoStore infoStore = (IInfoStore) context.getEnterpriseSession().getService(
                    "InfoStore");

            // The id is an int, so appending it straight into the query text cannot bring in
            // anything other than digits.
            final StringBuffer query = new StringBuffer(
                    "SELECT SI_KIND from CI_INFOOBJECTS, CI_APPOBJECTS WHERE SI_ID=");
            query.append(documentId);

            final IInfoObjects docInfoObjects = infoStore.query(query.toString());
            if (0 != docInfoObjects.size())
            {
                // at least one document instance
                final IInfoObject infoObject = (IInfoObject) docInfoObjects.iterator().next();
                final IProperty kindProperty = infoObject.properties().getProperty(
                        CePropertyID.SI_KIND);
                if (null != kindProperty)
                {
                    kindValue = (String) kindProperty.getValue();
                }
            }
        }
        catch (final SDKException e)
        {
            // The SDK error is logged but not rethrown, so kindValue stays null and the not-found
            // SQLException below is raised instead.
            LOGGER.error("Cannot find document : " + documentId);
        }

        if (null == kindValue)
        {
            final Object[] params = { Integer.valueOf(documentId) };
            ExceptionHandler.throwSQLException("Error_DocumentNotFound", ExceptionHandler.ERR_DOCUMENTNOTFOUND,
                    getLocale(context), params);
        }
        else if (kindValue.equals("Webi"))
        {
            retValue = ReportEngines.ReportEngineType.WI_REPORT_ENGINE;
        }
        else if (kindValue.equals("FullClient"))
        {
            retValue = ReportEngines.ReportEngineType.FC_REPORT_ENGINE;
        }
        return retValue;
    }

    /**
     * Get the <code>DataProvider</code> objects which exist in opened report document.
     * 
     * @param context
     *            the context for this data provider
     * @return the collection of data providers for the opened report document.
     * @throws SQLException
     * @throws SDKException
     *             if there is error getting the report engine service.
     */
    private DataProviders getREDataProviders(final IDataProviderContext context) throws SQLException,
            SDKException
    {
        // The engines must exist before getDocumentType, because getService is called on
        // m_reportEngines right after.
        createReportEngines(context);
        final ReportEngines.ReportEngineType reportEngineType = getDocumentType(context);
        // get report engine service
        final ReportEngine reportEngine = m_reportEngines.getService(reportEngineType);
        if (null == reportEngine)
        {
            // report engine is not valid!
            LOGGER.fatal("ReportEngine is not valid");
            return null;
        }

        DocumentInstance documentInstance = null;
        boolean useDefaultInstance = false;

        // user has current document in process.
        if (!Strings.isEmpty(m_documentState))
        {
            // An invalid token is left as it is. Because useDefaultInstance stays false, the block
            // below clears it and opens the document again.
            if (reportEngine.isStorageTokenValid(m_documentState))
            {
                // report document is valid
                useDefaultInstance = true;
                documentInstance = reportEngine.getDocumentFromStorageToken(m_documentState);
                if (null == documentInstance)
                {
                    LOGGER.fatal("DataProvider.getREDataProvider document not valid");
                    return null;
                }

                // The stored token belongs to a different document, so that document is closed
                // before the requested one is opened.
                if (m_documentId != context.getDocumentID())
                {
                    documentInstance.closeDocument();
                    documentInstance = null;

                    m_documentState = null;
                    m_documentId = -1;
                }
            }
        }

        // A document is reopened when nothing usable was stored. When the stored document is still
        // valid and has the same id, its earlier refreshed state is reused.
        if (!useDefaultInstance || m_documentId != context.getDocumentID())
        {
            // open new report document
            m_documentState = null;

            final OpenDocumentParameters params = new OpenDocumentParameters();
            // The open step skips its own refresh because an explicit refresh follows, after
            // duplicate-row handling has been set.
            params.setIgnoreRefreshOnOpen(true);
            documentInstance = reportEngine.openDocument(context.getDocumentID(), params);

            final DataProviders dataProviders = documentInstance.getDataProviders();
            final int numberOfProviders = dataProviders.getCount();
            for (int i = 0; i < numberOfProviders; i++)
            {
                if (dataProviders.getItem(i) instanceof SQLDataProvider)
                {
                    SQLDataProvider sqlDataProvider = (SQLDataProvider) dataProviders.getItem(i);
                    // setDuplicatedRows(false) is set before refresh, so that the refreshed SQL
                    // providers do not return duplicate rows.
                    sqlDataProvider.setDuplicatedRows(false);
                }
            }

            // force refresh the document
            documentInstance.refresh();

            // check whether the document reference document context and
            // prompt.
            if (documentInstance.getMustFillContexts())
            {
                // there are document context that not filled with values
                LOGGER.warn("missing information to fill document context. Ignore it.");
            }

            // check for prompt
            if (documentInstance.getMustFillPrompts())
            {
                // there are document prompt that not filled with values
                LOGGER.warn("missing information to fill document prompt. Ignore it.");
            }

            // The id is recorded only after a successful open and refresh, so a failure leaves
            // m_documentId at -1.
            m_documentId = context.getDocumentID();
        }

        final DataProviders retValue = documentInstance.getDataProviders();
        if (null == retValue)
        {
            LOGGER.fatal("DataProvider.getREDataProvider dataproviders not valid");
        }

        // remember document evaluating state.
        if (Strings.isEmpty(m_documentState))
        {
            // The token is stored only when none is held, so a reused document keeps its original
            // token.
            m_documentState = documentInstance.getStorageToken();
        }

        return retValue;
    }

    /**
     * Create ReportEngines for this data provider.
     * 
     * @param context
     *            the data provider context.
     * @throws SDKException
     *             if there is errors getting information.
     */
    private void createReportEngines(final IDataProviderContext context) throws SDKException
    {
        final IEnterpriseSession session = context.getEnterpriseSession();
        // This assert only runs with -ea, but checkContext has already rejected a null session.
        assert (null != session);

        try
        {
            // create report engines
            if (null == m_reportEngines)
            {
                // The service is fetched once per instance and is only released by close().
                m_reportEngines = (ReportEngines) session.getService("ReportEngines");
            }
        }
        catch (final SDKException e)
        {
            LOGGER.fatal(e.getMessage());
            throw e;
        }
    }

    /**
     * Get the locale according the context's locale.
     * 
     * @param context
     *            the Data Provider context.
     * @return the locale in the context. or default locale if the locale in context is null.
     */
    private Locale getLocale(IDataProviderContext context)
    {
        Locale locale = context.getLocale();
        return (locale == null) ? Locale.getDefault() : locale;
    }

    /**
     * Check the necessary fields in the context.
     * 
     * @param context
     * @throws IllegalArgumentException
     */
    private void checkContext(final IDataProviderContext context)
    {
        if (null == context)
        {
            throw new IllegalArgumentException("context");
        }

        // check whether session is valid
        final IEnterpriseSession session = context.getEnterpriseSession();
        if (null == session)
        {
            // session is not valid
            LOGGER.fatal("DataProvider.getREDataProvider EnterpriseSession not valid");
            throw new IllegalArgumentException("context");
        }
    }

    /**
     * The override property is set before the logger is obtained, so that the logging setup can
     * see it.
     */
    static
    {
        // help log4j find the properties file.
        final URL log4jURL = ClassLoader.getSystemResource("log4j.properties");
        if (log4jURL != null)
        {
            System.setProperty("bobj.logging.log4j.override", log4jURL.getFile());
        }

        LOGGER = LoggerManager.getLogger("com.torvevia.plugins.publishing.dynamicrecipients.rebean");
    }

}
