/*
 * Reruns distribution for a publication instance by reloading the instance's scope batch child
 * objects from the info store page by page, then resetting and restarting each batch that has a
 * scope accepted for rerun. rerunScopeBatch drives the work. It builds the sets of principals and
 * dynamic recipients asked for, or leaves a set null when everything of that kind is rerun. The
 * two process methods then shrink those sets by every member of an accepted scope. Whatever is
 * left after the last page goes to the admin log and makes the call return false; finding no scope
 * batch at all throws instead.
 */
package com.torvevia.publisher.profileresolver.resolutionengine;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.distribution.CleanScopeBatch;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.processing.IRedistributionHelper;
import com.torvevia.publisher.profileresolver.internal.ScopeBatchStarter;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerInfo;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientInfos;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScope;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class RedistributionEngine extends AbstractProfileResolutionEngine {
    /**
     * Class-level diagnostic log, kept apart from the inherited m_adminLog, which receives the
     * resource-coded messages meant for administrators.
     */
    private static ILogger LOG = LoggerManager.getLogger(RedistributionEngine.class);

    /**
     * Decides which scopes qualify for rerun and which principals or dynamic recipients were asked
     * for.
     */
    private final IRedistributionHelper m_redistributionHelper;
    private final IInfoStore m_infoStore;
    /**
     * Starts processing of a scope batch by its ID once that batch's state has been reset and
     * saved.
     */
    private final ScopeBatchStarter m_scopeBatchStarter;

    public RedistributionEngine(IPublication publication, IInfoStore infoStore,
            ILogger adminLog, IRedistributionHelper redistributionHelper,
            ScopeBatchStarter scopeBatchStarter) {
        super(publication, adminLog);

        m_infoStore = infoStore;
        m_redistributionHelper = redistributionHelper;
        m_scopeBatchStarter = scopeBatchStarter;
    }

    /**
     * Process scopebatches for the re-running publication.
     * 
     * If it is a dynamic recipient scopebatch, fetch all <code>IDynamicRecipientInfo</code> and
     * compare with re-running recipient identifies.
     * 
     * If it is a Principal scopebatch, fetch all <code> PrincipalInfo</code> and compare with all
     * re-running users to fetch the remaining recipient identifies.
     * 
     * @return
     * @throws SDKException
     * @throws PublishingException
     */
    public boolean rerunScopeBatch() throws SDKException, PublishingException {
        if (LOG.isInfoEnabled()) {
            LOG.info("Start rerun processing.");
        }
        // The publication passed in is the instance itself, so its ID is the parent ID of the
        // scope batches queried below.
        int publicationInstanceID = m_publication.getID();
        // Reads the scope lists and last-state fields of each batch; the where clause keeps only
        // this instance's children of kind ScopeBatch.
        String strSelect = "SI_ID, SI_IS_DYNAMICRECIPIENTS_SCOPES, SI_SCOPEBATCH_SCOPES, SI_PUBLICATION_LAST_STATE, SI_PUBLICATION_LAST_STATE_SCHEDULING_DOCUMENTS, SI_PUBLICATION_LAST_STATE_POST_PROCESSING, SI_PUBLICATION_LAST_STATE_DISTRIBUTION FROM CI_INFOOBJECTS";
        String strWhere = "SI_PARENTID = " + publicationInstanceID + " AND SI_KIND = '"
                + "ScopeBatch" + "'";

        // The first page is fetched with no previous page (null), at the TENTHOUSAND page size.
        IInfoObjects scopeBatctObjs = SDKHelper.queryNextBatchOfObjects(m_infoStore, strSelect,
                strWhere, null, SDKHelper.TOP_N.TENTHOUSAND);
        // An empty first page means there is nothing to rerun; the exception below is thrown
        // whether or not the admin log accepts errors.
        if (scopeBatctObjs.size() <= 0) {
            if (LOG.isErrorEnabled()) {
                LOG
                        .error("[Redistribution] could not find valid scopebatch object, the publication could not be rerun");
            }
            // The admin message differs according to whether scope batch cleanup is configured,
            // either by the publication flag or by a CleanScopeBatch after-deliver handler.
            if (m_adminLog.isErrorEnabled()) {
                boolean scopeBatchCleanup = false;
                IPublicationEventHandler plugins = m_publication.getPublicationEventHandlers()
                        .getPublicationEventHandler(
                                PropertyIDs.SI_ON_AFTER_DELIVER_SCOPE_BATCH);
                if (plugins != null) {
                    // Stops at the first handler whose plugin class name equals CleanScopeBatch's
                    // class name.
                    for (int i = 0; i < plugins.size(); i++) {
                        IPublicationEventHandlerInfo cleanupPluginInfo = (IPublicationEventHandlerInfo) plugins
                                .get(i);
                        if (cleanupPluginInfo
                                .getPluginClassName()
                                .equals(
                                        CleanScopeBatch.class
                                                .getName())) {
                            scopeBatchCleanup = true;
                            break;
                        }
                    }
                }
                if (m_publication.isCleanupScopeBatch() || scopeBatchCleanup) {
                    m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.INVALID_REDISTRIBUTION_WITH_SCOPEBATCH_CLEANUP,
                            new Object[] { Integer.valueOf(publicationInstanceID) }));

                } else {
                    m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.NO_VALID_SCOPEBATCH_TO_REDISTRIBUTION,
                            new Object[] { Integer.valueOf(publicationInstanceID) }));

                }
            }
            throw new PublishingException.NoValidScopebatchToRedistribution(String
                    .valueOf(publicationInstanceID));
        }

        // The set stays null when all principals are rerun; null means nothing is tracked, so it
        // can never cause a false result. Otherwise the HashSet drops duplicates and gives a
        // mutable set that the process methods shrink.
        boolean isRerunForAllPrincipals = m_redistributionHelper.isRerunForAllPrincipals();
        Collection<Integer> rerunPrincipals = null;
        if (!isRerunForAllPrincipals) {
            rerunPrincipals = new HashSet<Integer>(m_redistributionHelper.getRerunPrincipals());
        }
        boolean isRerunForAllRecipients = m_redistributionHelper.isRerunForAllRecipients();
        Collection<Object> rerunRecipients = null;
        if (!isRerunForAllRecipients) {
            rerunRecipients = new HashSet<Object>(m_redistributionHelper
                    .getRerunDynamicRecipients());
        }
        // Ends only when a query returns no objects; each later query is given the previous page.
        while (scopeBatctObjs.size() > 0) {
            for (int i = 0; i < scopeBatctObjs.size(); i++) {
                IScopeBatch scopeBatchObj = (IScopeBatch) scopeBatctObjs.get(i);
                if (scopeBatchObj.getIsDynamicRecipientsScopeBatch()) {
                    // Once a specific recipient set has been emptied by earlier batches, later
                    // dynamic recipient batches are skipped with a warning. Example: if recipients
                    // {A,B} are requested and the first batch covers both, the second batch is not
                    // restarted.
                    if (isRerunForAllRecipients || rerunRecipients.size() > 0) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("[Dynamic Recipients ScopeBatch] start processing scopebatch ID: "
                                    + scopeBatchObj.getID());
                        }
                        // do rerun processing
                        processRecipientsScopeBatchForRerun(scopeBatchObj, rerunRecipients);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("[Dynamic Recipients ScopeBatch] Skipped scopebatch ID: "
                                    + scopeBatchObj.getID());
                        }
                    }
                } else {
                    // Same rule for principal batches: a batch is processed only if all principals
                    // are rerun or some requested principal is still uncovered.
                    if (isRerunForAllPrincipals || rerunPrincipals.size() > 0) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("[BOE Users ScopeBatch] start processing scopebatch ID: "
                                    + scopeBatchObj.getID());
                        }
                        // do rerun processing
                        processPrincipalsScopeBatchForRerun(scopeBatchObj, rerunPrincipals);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("[BOE Users ScopeBatch] Skipped scopebatch ID: "
                                    + scopeBatchObj.getID());
                        }
                    }
                }
            }
            // read more scopebatch

            scopeBatctObjs = SDKHelper.queryNextBatchOfObjects(m_infoStore, strSelect, strWhere,
                    scopeBatctObjs, SDKHelper.TOP_N.TENTHOUSAND);
        }

        // The leftovers are written to the admin log only when it accepts errors, but they still
        // decide the return value below.
        if (m_adminLog.isErrorEnabled()) {
            // log remaining users or dynamic recipients that still needs to
            // be processed.
            if (null != rerunPrincipals && rerunPrincipals.size() > 0) {
                m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.PRINCIPALS_NOT_RERUNABLE,
                        new Object[] { getUnableRerunRecipients(rerunPrincipals) }));

            }
            if (null != rerunRecipients && rerunRecipients.size() > 0) {
                m_adminLog.error(new LogContext(LogResourceCode.ProfileResolutionCodes.RECIPIENTS_NOT_RERUNABLE,
                        new Object[] { getUnableRerunRecipients(rerunRecipients) }));

            }
        }
        // Returns false if any requested principal or recipient was never found in an accepted
        // scope. Example: if principals {5,7} are requested and the accepted scopes hold only 5,
        // then {7} remains, "[7]" is logged, and the result is false.
        if ((null != rerunPrincipals && rerunPrincipals.size() > 0)
                || (null != rerunRecipients && rerunRecipients.size() > 0)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * get the information of recipients that could not be rerun
     * 
     * @param unableRerunColl
     * @return
     */
    private String getUnableRerunRecipients(Collection<? extends Object> unableRerunColl) {
        // Joins the elements with commas inside brackets using each element's toString. For
        // example, {3,9} gives "[3,9]", with the order set by the HashSet's iteration, and an
        // empty collection gives "[]".
        StringBuffer sbUnableRerunPrins = new StringBuffer("[");
        boolean isFirst = true;
        for (Iterator<? extends Object> iter = unableRerunColl.iterator(); iter.hasNext();) {
            if (isFirst) {
                isFirst = false;
            } else {
                sbUnableRerunPrins.append(",");
            }
            sbUnableRerunPrins.append(iter.next());
        }
        sbUnableRerunPrins.append("]");
        return sbUnableRerunPrins.toString();
    }

    /**
     * @param scopeBatchObj
     * @param rerunPrincipals
     * @throws SDKException
     * @throws PublishingException
     */
    private void processPrincipalsScopeBatchForRerun(IScopeBatch scopeBatchObj,
            Collection<Integer> rerunPrincipals) throws SDKException, PublishingException {
        // The batch is restarted if checkRerunScope accepts at least one of its scopes, even when
        // the principal set is null.
        boolean scopeBatchRerun = false;
        IScopeBatchScopes scopes = scopeBatchObj.getScopes();
        for (int i = 0; i < scopes.size(); i++) {
            IScopeBatchScope scope = (IScopeBatchScope) scopes.get(i);
            boolean scopeRerun = m_redistributionHelper.checkRerunScope(scope);
            if (scopeRerun) {
                scopeBatchRerun = true;
                if (rerunPrincipals != null) {
                    // Only the principals of accepted scopes count as covered; scopes the helper
                    // rejects leave the set unchanged.
                    rerunPrincipals.removeAll(scope.getPrincipals());
                }
            }
        }
        if (scopeBatchRerun) {
            // Resets the service and distribution state and saves before starting the batch, so
            // the reset is persisted before processing is requested.
            scopeBatchObj.getPublicationServiceState().setDistributionStatus(0);
            scopeBatchObj.getDistributionState().clearState();
            scopeBatchObj.getPublicationServiceState().setStatus(0);
            scopeBatchObj.getPublicationServiceState().setNumRemainingRecipients(-1);
            scopeBatchObj.save();

            m_scopeBatchStarter.startProcessingPOJO(scopeBatchObj.getID());

        } else {
            // No scope of this batch qualified, so the batch is left in its current state.
            if (LOG.isInfoEnabled()) {
                LOG.info("[Redistribution] principals scopebatch ID: " + scopeBatchObj.getID()
                        + " doesn't need to do redistribution");
            }
        }

    }

    /**
     * @param scopeBatchObj
     * @param rerunRecipients
     * @throws PublishingException
     * @throws SDKException
     */
    private void processRecipientsScopeBatchForRerun(IScopeBatch scopeBatchObj,
            Collection<Object> rerunRecipients) throws SDKException, PublishingException {
        // Mirrors the principal path, but coverage is tracked by dynamic recipient identify names
        // instead of principal IDs.
        boolean scopebatchRerun = false;
        IScopeBatchScopes scopes = scopeBatchObj.getScopes();
        for (int i = 0; i < scopes.size(); i++) {
            IScopeBatchScope scope = (IScopeBatchScope) scopes.get(i);
            boolean scopeRerun = m_redistributionHelper.checkRerunScope(scope);
            if (scopeRerun) {
                scopebatchRerun = true;
                // A null set means all recipients are rerun, so there is nothing to remove.
                if (rerunRecipients != null) {
                    IDynamicRecipientInfos recipientInfos = scope.getDynamicRecipientInfos();
                    for (int j = 0; j < recipientInfos.size(); j++) {
                        IDynamicRecipientInfo recipientInfo = recipientInfos
                                .getProfileValue(j);
                        // Recipient infos without an identify name cannot match a requested
                        // recipient. Removal uses equals, so requested values must match identify
                        // names exactly.
                        if (recipientInfo.getIdentifyName() != null) {
                            rerunRecipients.remove(recipientInfo.getIdentifyName());
                        }
                    }
                }
            }
        }
        if (scopebatchRerun) {
            // The reset values and the save-then-start order are the same as in the principal
            // path.
            scopeBatchObj.getPublicationServiceState().setDistributionStatus(0);
            scopeBatchObj.getDistributionState().clearState();
            scopeBatchObj.getPublicationServiceState().setStatus(0);
            scopeBatchObj.getPublicationServiceState().setNumRemainingRecipients(-1);
            scopeBatchObj.save();

            m_scopeBatchStarter.startProcessingPOJO(scopeBatchObj.getID());

        } else {
            // None of this batch's scopes qualified for rerun, so it is only logged.
            if (LOG.isInfoEnabled()) {
                LOG.info("[Redistribution] Dynamic recipients scopebatch ID: "
                        + scopeBatchObj.getID() + " doesn't need to do redistribution");
            }
        }
    }
}
