/*
 * Carries the info store, publication, scope batch and admin log handed to distribution-complete
 * processing, and builds scope filters for a document on demand. The scope filter helper and the
 * filter lists are created on first use and cached, with separate caches for dynamic-recipient and
 * enterprise scope batches.
 */
package com.torvevia.publisher.distribution;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.ContextHelper;
import com.torvevia.publisher.common.ILoggerAdapter;
import com.torvevia.publisher.common.IScopeFilter;
import com.torvevia.publisher.common.ScopeFilterHelper;
import com.torvevia.publisher.common.internal.LoggerAdapter;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.List;

/**
 * Implementation class for IDistributionCompleteContext
 */
public class DistributionCompleteContext implements IDistributionCompleteContext
{
    /**
     * Class logger for errors, distinct from the admin log passed in.
     */
    private static ILogger LOG = LoggerManager.getLogger(DistributionCompleteContext.class);

    IInfoStore m_infoStore = null;
    IPublication m_publication = null;
    IScopeBatch m_scopeBatch = null;
    /**
     * Null until setOptions is called.
     */
    private String m_options = null;
    private ILogger m_adminLog = null;
    /**
     * Created once from the info store and the batch's scopes, then reused for both filter kinds.
     */
    private ScopeFilterHelper m_scopeFilterHelper = null;
    /**
     * Filled on the first call for a dynamic-recipient batch and returned unchanged afterwards.
     */
    private List<IScopeFilter> m_dynamicScopeFilters = null;
    private List<IScopeFilter> m_enterpriseScopeFilters = null;
    private ILoggerAdapter m_adminLogAdapter = null;
    
    public DistributionCompleteContext(IInfoStore infoStore, IPublication publication, IScopeBatch scopeBatch, ILogger adminLog)
    {
        m_infoStore = infoStore;
        m_publication = publication;
        m_scopeBatch = scopeBatch;
        m_adminLog = adminLog;
        // The adapter wraps the same admin log once, so getAdminLogAdapter returns one shared
        // instance.
        m_adminLogAdapter = new LoggerAdapter(adminLog);
    }

    public IInfoStore getInfoStore()
    {
        return m_infoStore;
    }

    public IPublication getPublication()
    {
        return m_publication;
    }

    public IScopeBatch getScopeBatch()
    {
        return m_scopeBatch;
    }

    public String getOptions()
    {
        return m_options;
    }

    public void setOptions(String options)
    {
        this.m_options = options;
    }

    public ILogger getAdminLog()
    {
        return m_adminLog;
    }

    /**
     * The batch type is read on every call, but each list is generated only once from the first
     * document passed; a later call with another document gets the cached list.
     */
    public List<IScopeFilter> getScopeFilters(IInfoObject doc) throws PublishingException
    {
        // Checks the document argument before any SDK call.
        ContextHelper.checkParameter(doc, "getScopeFilter", "IInfoObject");

        try
        {
            boolean isDynamicRecipientScopeBatch = m_scopeBatch.getIsDynamicRecipientsScopeBatch();

            if (m_scopeFilterHelper == null)
            {
                m_scopeFilterHelper = new ScopeFilterHelper(m_infoStore, m_scopeBatch.getScopes());
            }

            if (isDynamicRecipientScopeBatch)
            {
                if (m_dynamicScopeFilters == null)
                {
                    m_dynamicScopeFilters = ContextHelper.generateDynamicScopeBatchFilters(doc, m_infoStore, m_scopeBatch, m_scopeFilterHelper);
                }
                return m_dynamicScopeFilters;
            }
            else
            {
                if (m_enterpriseScopeFilters == null)
                {
                    m_enterpriseScopeFilters = ContextHelper.generateEnterpriseScopeBatchFilters(doc, m_infoStore, m_scopeBatch, m_scopeFilterHelper);
                }
                return m_enterpriseScopeFilters;
            }
        }
        catch (SDKException e)
        {
            // SDK failures are logged here and rethrown wrapped as
            // PublishingException.SDKException.
            LOG.error("Error retrieving infostore while building post-processing context!", e);
            throw new PublishingException.SDKException(e);
        }
    }

    public ILoggerAdapter getAdminLogAdapter()
    {
        return m_adminLogAdapter;
    }
}
