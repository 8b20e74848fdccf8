package com.torvevia.publisher.postprocessing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.PublicationLogger;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.sdk.oca2.publishing.postprocessing.IPublishingPostProcessingService;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.occamgr.internal.OCCAMgrFactory;
import com.crystaldecisions.sdk.pojomgr.internal.IPOJOMgr;
import com.crystaldecisions.sdk.pojomgr.internal.IPOJOServiceFactory;
import com.crystaldecisions.sdk.pojomgr.internal.POJOMgrFactory;

import org.apache.log4j.spi.LoggingEvent;

/**
 * This class provides helper utilities to the implementation of
 * ScopeBatch POST PROCESS state.
 * 
 */
public class PostProcessingHelper
{

    private static ILogger LOG = LoggerManager
            .getLogger(PostProcessingHelper.class);

    private ISecuritySession m_session;

    private IPublication m_publication;

    private IScopeBatch m_scopeBatch;

    private ILogger m_adminLog;

    /**
     * Creates a helper specific to the post-processing of a given scope
     * batch and its publication.
     * 
     * @param session The current security session.
     * @param publication The publication that the scope batch belongs to.
     * @param scopeBatch The scope batch.
     * @param adminLog The administrative log.
     */
    public PostProcessingHelper(ISecuritySession session,
            IPublication publication, IScopeBatch scopeBatch,
            ILogger adminLog)
    {
        m_session = session;
        m_publication = publication;
        m_scopeBatch = scopeBatch;
        m_adminLog = adminLog;
    }

    /**
     * This method runs the post-processing step for the scope
     * batch and the publication.  It returns whether the post-processing
     * succeeded or not.  This is the main 'work' method of this helper.
     * 
     * @return whether the post-processing succeeded for the scope batch.
     * @throws SDKException Any SDK exceptions thrown during post-processing.
     */
    public boolean postProcessScopeBatch() throws SDKException
    {
        // Don't do any work if post-processing was already
        // successfully run earlier (status 3).
        if (m_scopeBatch.getPublicationServiceState().getPostProcessingStatus() == 3)
        {
            if (LOG.isInfoEnabled())
                LOG.info("Failure Retry: Post-Processing was already successful for Scope batch ["
                        + m_scopeBatch.getID() + "].  It will not be rerun");

            // A batch already at status 3 returns true without touching its status, so a retry of
            // the whole publication skips batches that finished.
            return true;
        }

        // Set status temporarily to running (1)
        m_scopeBatch.getPublicationServiceState()
                .setPostProcessingStatus(1);

        // This handler is read only to decide whether the range line below is logged;
        // post-processing runs whether or not a handler exists.
        IPublicationEventHandler eventHandler =
            m_publication
                .getPublicationEventHandlers().getPublicationEventHandler(
                        CePropertyID.SI_ON_POST_PROCESS_PERSONALIZED_DOCS);

        // Indicate in the logs what range of scope batches this call applies to..
        if ((eventHandler != null) && (eventHandler.size() > 0) && LOG.isInfoEnabled() && m_adminLog.isInfoEnabled()) {
            int scopeBatchID = m_scopeBatch.getID();
            String firstRecipient = m_scopeBatch.getFirstRecipient();
            String lastRecipient = m_scopeBatch.getLastRecipient();
            m_adminLog.info(new LogContext(
                    LogResourceCode.PostProcessingCodes.POST_PROCESSING_STARTED,
                    new Object[] { scopeBatchID, firstRecipient, lastRecipient } ) );
        }

        // Call post-processing and retrieve the resulting set of logging events
        IPublishingPostProcessingService.PostProcessingResult result;
        try
        {
            // The factory and the remote proxy are looked up on every call, so each scope batch gets
            // its own proxy bound to this session.
            IPOJOServiceFactory factory = (IPOJOServiceFactory)OCCAMgrFactory
                        .getOCCAMgr().getOCCAFactory2("PublishingPostProcessingService");

            IPublishingPostProcessingService pubService =
                (IPublishingPostProcessingService) POJOMgrFactory.getPOJOMgr()
                        .makePOJO(	"PublishingPostProcessingService",
                                	IPOJOMgr.InvocationPolicy.REMOTE_INVOCATION,
                                	"",
                                	m_session,
                                	factory);
            
            // The publication's scheduling info chooses where the remote service runs, and init must
            // come before postProcess for the call to use it.
            int serverGroupMode = m_publication.getSchedulingInfo().getServerGroupChoice();
            int serverGroup = m_publication.getSchedulingInfo().getServerGroup();
            pubService.init(serverGroupMode, serverGroup);
            
            // Any exception from the service lookup, its init or the remote call, not only
            // SDKException, is caught below so a failed call still leaves the batch marked failed
            // (2) instead of stuck at running (1).
            result = pubService.postProcess(m_publication.getID(), m_scopeBatch.getID());
        }
        catch (Exception e)
        {
            m_adminLog.error(new LogContext(
                    LogResourceCode.PostProcessingCodes.POST_PROCESSING_FAILURE, new Object[] {}), e);
            m_scopeBatch.getPublicationServiceState()
                    .setPostProcessingStatus(2);
            return false;
        }

        // Tunnel all the logging events back to the Administrative logs
        // from the post-processing business logic which may have happened in the
        // remote publication processing server.
        if (result.loggingEvents != null) {
            // This cast assumes the admin log given to the constructor is a PublicationLogger; any
            // other ILogger makes it throw ClassCastException after the remote call has run and
            // before the status is set.
            for (final LoggingEvent loggingEvent : result.loggingEvents) {
                ((PublicationLogger) m_adminLog).logEvent(loggingEvent);
            }
        }

        // Indicate success (3) or failure (2) in the Scope batch status
        if (result.success)
        {
            // Only a result with success set moves the batch to 3, the one status that skips the
            // work on a later call.
            m_scopeBatch.getPublicationServiceState().setPostProcessingStatus(3);
            if (LOG.isInfoEnabled())
                LOG.info("Post-Processing successful for Scope Batch ["
                        + m_scopeBatch.getID() + "].");
        }
        else
        {
            m_scopeBatch.getPublicationServiceState().setPostProcessingStatus(2);
        }

        return result.success;

    }
}
