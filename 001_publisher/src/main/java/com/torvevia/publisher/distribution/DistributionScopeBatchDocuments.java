package com.torvevia.publisher.distribution;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.ScopeBatchDocuments;
import com.torvevia.publisher.common.adaptableinfostore.IAdaptableInfoStore;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.document.DistributionUserInfo;
import com.torvevia.publisher.security.SecurityHelper;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopePrincipals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents all the documents pointed to by a ScopeBatch for distribution
 */
public class DistributionScopeBatchDocuments extends ScopeBatchDocuments {

    private static ILogger LOG = LoggerManager.getLogger(DistributionScopeBatchDocuments.class);

    /**
     * @param infoStore
     * @param publication
     * @param scopeBatch
     * @param adminLog
     * @throws SDKException
     */
    public DistributionScopeBatchDocuments(IAdaptableInfoStore infoStore, IPublication publication,
            IScopeBatch scopeBatch, ILogger adminLog) throws SDKException {
        super(infoStore, publication, scopeBatch, adminLog);
    }

    /**
     * This method determines whether there are any plugin or promoted artifacts for the publication
     * 
     * @return true if there are documents to process
     */
    public boolean hasDocumentsToDistribute() {
        return (getPluginArtifacts().size() > 0 || getArtifacts().size() > 0 || getStaticDocuments().size() > 0);
    }

    public boolean checkDeliveryRule(int scope, int scopeBatchID, boolean allOrNothing, ILogger adminLog,
            List<DistributionUserInfo> scopeUsers) throws SDKException {

        StringBuffer failedDocuments = new StringBuffer();
        int numFailed = 0;

        // Only documents whose delivery rule failed for this scope are counted; numFailed stays
        // zero when every rule passed or the map is empty, and the method then returns true.
        for (Iterator<Integer> iter = getScopeBatchMasterDocuments().keySet().iterator(); iter.hasNext();) {
            Integer nextKey = iter.next();
            IProcessingPublicationInfo currentDoc = getScopeBatchMasterDocuments()
                    .get(nextKey);

            // A document whose delivery rule passed for this scope contributes nothing to either
            // log message and does not increase numFailed.
            if (currentDoc.getDeliveryRuleResults(scope) == true) {
                continue;
            }

            // If this scope batch deliver all or nothing, then we do not do per user processing
            if (allOrNothing == true) {
                // numFailed counts earlier failures, so the comma goes only between IDs: failures
                // on documents 12 and 40 give "12,40".
                if (numFailed > 0) {
                    failedDocuments.append(",");
                }

                failedDocuments.append(((IInfoObject) currentDoc).getID());
            } else {
                // In per-user mode a failure is logged once for every scope user and document
                // pair, but the method still returns true because only the all-or-nothing branch
                // returns false.
                for (int i = 0; i < scopeUsers.size(); i++) {
                    DistributionUserInfo userInfo = scopeUsers.get(i);
                    String userName = userInfo.getUserFullName();
                    if (userName == null) {
                        userName = "";
                    }
                    String userID = userInfo.getUserName();
                    // Failed to run the Delivery rule for report as it did not produce any data for given dynamic
                    // recipient.
                    adminLog.info(new LogContext(LogResourceCode.DistributionCodes.DELIVERY_RULE_FAILED_FOR_DOCUMENT, new Object[] { new Integer(scope),
                            new Integer(scopeBatchID), new Integer(currentDoc.getSourceDocumentID()), userName, userID }),
                            null);
                }
            }

            numFailed++;
        }

        // Report the all or nothing case, but only if there was a failure
        if (allOrNothing == true && numFailed > 0) {

            // One FBE60031 entry per scope user carries the full comma-separated list of failed
            // document IDs, so all of them are written before reporting.
            if (adminLog.isInfoEnabled()) {
                for (int i = 0; i < scopeUsers.size(); i++) {
                    DistributionUserInfo userInfo = scopeUsers.get(i);
                    String userName = userInfo.getUserFullName();
                    if (userName == null) {
                        userName = "";
                    }
                    String userID = userInfo.getUserName();
                    // Failed to run the Delivery rule for one of report as it did not produce any data for given
                    // dynamic recipient.
                    adminLog.info(new LogContext(LogResourceCode.DistributionCodes.DELIVERY_RULE_FAILED_FOR_SCOPE, new Object[] { new Integer(scope),
                            new Integer(scopeBatchID), failedDocuments.toString(), userName, userID }), null);
                }
            }

            // Returning false signals that, under all-or-nothing, a single failed delivery rule
            // blocks the whole scope batch.
            return false;
        }

        return true;
    }

    public void doRightsSetting(IInfoStore infoStore, IScopeBatch scopeBatch, ILogger adminLog) throws SDKException,
            PublishingException {
        IInfoObjects rightsCommitObjs = infoStore.newInfoObjectCollection();

        // Loop through plugin artifacts and set rights
        for (Iterator mergedIter = getPluginArtifacts().keySet().iterator(); mergedIter.hasNext();) {
            // Plugin artifacts map one key to a list of documents, and each document gets the
            // principals of the scope stored in the key.
            PluginArtifactKey docKey = (PluginArtifactKey) mergedIter.next();
            int scopeId = docKey.scopeID;
            List<IInfoObject> documentList = getPluginArtifacts().get(docKey);
            if (documentList != null) {
                for (Iterator<IInfoObject> iterator = documentList.iterator(); iterator.hasNext();) {
                    IInfoObject targetObj = iterator.next();
                    processArtifactsRights(infoStore, scopeBatch, rightsCommitObjs, scopeId, targetObj, adminLog);
                }
            }
        }

        // Loop through promoted artifacts and set rights
        for (Iterator artifactIter = getArtifacts().keySet().iterator(); artifactIter.hasNext();) {
            ArtifactKey docKey = (ArtifactKey) artifactIter.next();
            int scopeId = docKey.scopeID;
            IInfoObject targetObj = getArtifacts().get(docKey);
            // A key with no artifact is logged and skipped, so one missing artifact does not stop
            // rights being set on the rest.
            if (targetObj == null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Could not find artifact for Scope [" + scopeId + "]");
                }
                if (adminLog.isWarnEnabled()) {
                    adminLog.warn(new LogContext(LogResourceCode.ProcessingCodes.MISSING_ARTIFACT_DOCUMENT, new Object[] { new Integer(docKey.sourceDocumentID),
                            docKey.format, new Integer(scopeBatch.getID()), new Integer(scopeId) }));
                }
                continue;
            } else {
                processArtifactsRights(infoStore, scopeBatch, rightsCommitObjs, scopeId, targetObj, adminLog);
            }
        }

        // Loop through static documents and set rights for every scope in the scope batch
        Iterator iter = getStaticDocuments().values().iterator();
        while (iter.hasNext()) {
            IInfoObject staticDocument = (IInfoObject) iter.next();

            // Scope IDs here are 1-based, matching processArtifactsRights, which subtracts one to
            // index getScopes(); a static document is granted rights for every scope, so it is
            // added to the commit collection once per scope.
            for (int i = 1; i <= scopeBatch.getScopes().size(); i++) {
                processArtifactsRights(infoStore, scopeBatch, rightsCommitObjs, i, staticDocument, adminLog);
            }
        }

        // Commit the artifacts in rightsCommitObjs
        if (rightsCommitObjs.size() > 0) {
            commitArtifactsWithSecurityInfo(infoStore, rightsCommitObjs, adminLog);
        }

    }

    /**
     * Set View/ViewInstance rights on an artifact
     * 
     * @param infoStore
     * @param scopeBatch
     * @param rightsCommitObjs
     * @param scopeId
     * @param targetObj
     * @param adminLog
     * @throws SDKException
     */
    private void processArtifactsRights(IInfoStore infoStore, IScopeBatch scopeBatch, IInfoObjects rightsCommitObjs,
            int scopeId, IInfoObject targetObj, ILogger adminLog) throws SDKException {
        try {
            List<Integer> principalIDs = new ArrayList<Integer>();
            // static or dynamic recipients?
            if (!scopeBatch.getIsDynamicRecipientsScopeBatch()) {
                // Read the scope principals
                IScopePrincipals scopePrincipals = scopeBatch.getScopes().getScope(scopeId - 1).getPrincipals();

                // Fetch all principal IDs from the scope
                for (int i = 0; i < scopePrincipals.size(); i++) {
                    principalIDs.add(scopePrincipals.getPrincipalID(i));
                }
            } else {
                // Read dynamic recipients information from the published scope.
                IDynamicRecipientInfos recipientInfos = scopeBatch.getScopes().getScope(scopeId - 1)
                        .getDynamicRecipientInfos();

                for (int i = 0; i < recipientInfos.size(); i++) {
                    IDynamicRecipientInfo recipientInfo = recipientInfos.getProfileValue(i);
                    // Only recipients mapped to an enterprise user (ID greater than zero) can be
                    // granted rights; unmapped dynamic recipients are skipped.
                    if (recipientInfo.getEnterpriseUserID() > 0) {
                        principalIDs.add(recipientInfo.getEnterpriseUserID());
                    }
                }
            }

            // grant view/viewInstance rights on the artifact
            if (!principalIDs.isEmpty()) {
                SecurityHelper.setArtifactRights(targetObj, principalIDs, true);
                rightsCommitObjs.add(targetObj);
            }
        } catch (SDKException secExp) {
            if (adminLog.isErrorEnabled()) {
                adminLog.error(new LogContext(LogResourceCode.DistributionCodes.GRANT_ARTIFACT_VIEW_RIGHTS_FAILED, new Object[] { new Integer(targetObj.getID()),
                        new Integer(scopeBatch.getID()) }), secExp);
            }
            if (LOG.isErrorEnabled()) {
                LOG.error("Grant view/viewInstance rights on artifact with ID:" + targetObj.getID()
                        + " for scopebatch with ID:" + scopeBatch.getID() + " failed", secExp);
            }
            // The failure is logged with artifact and scope batch IDs, then rethrown so
            // doRightsSetting stops and commits nothing more.
            throw secExp;
        }

        // Committing once the collection holds more than 1000 objects bounds its size;
        // commitArtifactsWithSecurityInfo then clears it.
        if (rightsCommitObjs.size() > 1000) {
            commitArtifactsWithSecurityInfo(infoStore, rightsCommitObjs, adminLog);
        }
    }

    /**
     * Commit the artifacts in commitObjs together with their security info and clear the collection
     * 
     * @param infoStore
     * @param commitObjs
     * @param adminLog
     * @throws SDKException
     */
    private void commitArtifactsWithSecurityInfo(IInfoStore infoStore, IInfoObjects commitObjs, ILogger adminLog)
            throws SDKException {
        try {
            // The second argument also commits the security info set by
            // SecurityHelper.setArtifactRights.
            infoStore.commit(commitObjs, true);
            // The collection is cleared only after a successful commit; on failure it keeps its
            // objects and the exception propagates.
            commitObjs.clear();
        } catch (SDKException sdkExp) {
            if (adminLog.isErrorEnabled()) {
                adminLog.error(new LogContext(LogResourceCode.CommonCodes.SDK_ERROR, new Object[0]), sdkExp);
            }
            if (LOG.isErrorEnabled()) {
                LOG.error("SDK Exception was caught during commit artifacts with securityInfo", sdkExp);
            }
            throw sdkExp;
        }
    }

}
