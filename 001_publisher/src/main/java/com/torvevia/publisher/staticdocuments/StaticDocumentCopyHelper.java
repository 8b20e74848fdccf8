package com.torvevia.publisher.staticdocuments;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.SDKHelper2;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClause;
import com.torvevia.publisher.common.adaptableinfostore.whereclause.WhereClauseBuilder;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.processing.JobHelper;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/** This class is used during the publication generation process to copy static documents to ScopeBatches.
  * Each static document of the publication is copied once to the ScopeBatch, and the IDs of the copies
  * are recorded in the ScopeBatch's distribution state so they can be scheduled.
  */
public class StaticDocumentCopyHelper
{
    private static ILogger LOG = LoggerManager.getLogger(StaticDocumentCopyHelper.class);

    private IAdaptableInfoStore m_infoStore = null;
    private IPublication        m_publication = null;
    private IScopeBatch         m_scopeBatch = null;

    public StaticDocumentCopyHelper(IAdaptableInfoStore infoStore, IPublication publication, IScopeBatch scopeBatch) throws SDKException
    {
        m_infoStore = infoStore;
        m_publication = publication;
        m_scopeBatch = scopeBatch;
    }

    /**
     * Wraps doCopy so that SDK failures reach callers as PublishingException; the result is always
     * true when no exception is thrown.
     */
    public boolean copyStaticDocuments() throws PublishingException
    {
        try
        {
            return doCopy();
        }
        catch(SDKException e)
        {
            throw new PublishingException.SDKException(e);
        }
    }

    public boolean doCopy() throws SDKException
    {
        Collection<IInfoObject> staticDocuments = m_publication.getStaticDocuments();
        // An empty set of static documents counts as success, and the ScopeBatch is not touched.
        if (staticDocuments.size() < 1)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("No static documents to copy for ScopeBatch [" + m_scopeBatch.getID() + "] in publication [" + m_publication.getID() + "]");
            }
            return true;    // success, nothing to copy
        }

        // copy all publication level source documents to this new scopeBatch,
        // and making a note of their IDs so they can be scheduled.
        Collection staticDocumentIDs = new Vector<Object>(staticDocuments.size());
        for(IInfoObject staticDocument : staticDocuments)
        {
            staticDocumentIDs.add(staticDocument.getID());
        }

        // The copy IDs live in the ScopeBatch's distribution state, so a non-empty list means an
        // earlier pass already made copies; returning here keeps a rerun from copying the
        // documents twice.
        List<Integer> staticDocumentCopyIDs = m_scopeBatch.getDistributionState().getStaticDocuments();
        // done if we've already copied the document(s)
        if (staticDocumentCopyIDs.size() > 0)
        {
            return true;
        }

        // The copies are collected and committed together with the ScopeBatch at the end.
        List<IInfoObject> objectsToCommit = new Vector<IInfoObject>();

        // The query fetches only the publication's own static documents, in batches of 1000 IDs.
        WhereClause whereClause = WhereClauseBuilder.in(CePropertyID.SI_ID, staticDocumentIDs);
        for(IInfoObject documentObj :
                SDKHelper2.batchQuery(
                        m_infoStore,
                        "static, " +
                        "SI_ARTIFACTS_SCOPEBATCH, " +
                        "SI_ARTIFACTS_SCOPEBATCHDOC, " +
                        "SI_ARTIFACTS_SOURCEDOC, " +
                        "SI_PUBLICATIONS " +
                        "FROM CI_INFOOBJECTS",
                        whereClause,
                        1000,
                        "static documents for ScopeBatch [" + m_scopeBatch.getID() + "]"))
        {
            // Each source document yields exactly one copy; its ID is added to the distribution
            // state only after the copy is built.
            IInfoObject newStaticDocument = m_infoStore.copy(documentObj, 2, true);
            objectsToCommit.add(newStaticDocument);
            newStaticDocument.setParentID(m_publication.getID());
            newStaticDocument.setTitle(newStaticDocument.getTitle() + " : " + m_scopeBatch.getID());
            // store a copy of the main document files bag in the processingInfo bag
            JobHelper.copyMainFilesBagToProcessingInfo(newStaticDocument);
            newStaticDocument.setKeyword(SDKHelper.HIDE_FROM_INSTANCE_MANAGER_KEYWORD);
            // store the ID of the static (publication-level) source document
            // so we can use it as the reference
            ((IPublicationInfo)newStaticDocument).getSourceDocuments().add(new Integer(documentObj.getID()));
            // associate the new copy with the current scope batch
            ((IPublicationInfo)newStaticDocument).setScopeBatch(m_scopeBatch.getID());
            // record the copy's ID in the scope batch;
            // this will be used to schedule the document
            staticDocumentCopyIDs.add(Integer.valueOf(newStaticDocument.getID()));
        }

        // When the query returns nothing, no copies exist and the ScopeBatch is left uncommitted.
        if (objectsToCommit.size() > 0)
        {
            // The ScopeBatch is committed in the same call as the copies so that its recorded copy
            // IDs and the copies themselves are saved together.
            objectsToCommit.add(m_scopeBatch);
            m_infoStore.commit(objectsToCommit, true, true);
        }

        return true;
   }
}
