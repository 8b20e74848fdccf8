package com.torvevia.publisher.logging;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

import java.util.HashMap;

/**
 * Implements a Singleton that manages log object creation and retrieval based on publication ID.
 */
public class PublicationLogManager {
    /**
     * Reports problems from the manager itself, separate from the per-publication loggers it hands
     * out.
     */
    private static ILogger LOG = LoggerManager.getLogger(PublicationLogManager.class);

    /**
     * Created lazily, and only read or set inside the synchronized getInstance.
     */
    private static PublicationLogManager INSTANCE = null;

    /**
     * Maps Integer publication ID to PublicationLogger, and is only accessed from synchronized
     * methods.
     */
    private HashMap loggerMap = null;

    private PublicationLogManager() {
        loggerMap = new HashMap();
    }

    /**
     * Retrieves the Singleton instance of the PublicationLogManager class, creating it if necessary.
     *
     * @return a Singleton instance of the PublicationLogManager class
     */
    public synchronized static PublicationLogManager getInstance() {
        // Synchronizing the whole method keeps two threads from each creating their own instance.
        if (INSTANCE == null)
            INSTANCE = new PublicationLogManager();

        return INSTANCE;
    }

    /**
     * Returns an <CODE>ILogger</CODE> object instance for a publication ID. If an object does not previously exist for
     * the ID, it is created and its existing log contents are uploaded to InfoStore.
     *
     * @param publicationID the ID of the publication
     * @param session the session used for InfoStore interaction
     * @param publication the underlying <CODE>IPublication</CODE> this is logging actions for
     * @return an ILogger object instance for a publication ID
     */
    public synchronized ILogger getLogger(int publicationID, ISecuritySession session, IPublication publication) {
        // Boxed for use as the map key; equal IDs give equal keys.
        Integer pubKey = new Integer(publicationID);

        // already cached
        if (loggerMap.containsKey(pubKey))
            return (ILogger) loggerMap.get(pubKey);

        PublicationLogger logger = new PublicationLogger(publicationID, session, publication);

        try {
            // Fetched before the upload, and an SDKException here skips both the upload and the
            // separator.
            IInfoObject existingLogFile = logger.getLogObject();

            try {
                // An upload failure is only logged, so the separator and save still go ahead.
                logger.uploadLogContents();
            } catch (Exception e) {
                LOG.warn("failed to upload log contents", e);
            }

            // add separator
            if (!existingLogFile.getFiles().isEmpty())
                existingLogFile.getFiles().append(0, PublicationLogger.SEPARATOR_BYTES);

            // resave the file back to repository
            existingLogFile.save();
        } catch (SDKException e) {
            // A failure here still leaves a usable logger, which is cached below.
            LOG.error("caught exception while uploading existing log file", e);
        }

        // log the running instance entry
        logger.info(new LogContext(LogResourceCode.ProcessingCodes.RUNNING_INSTANCE, null));

        // add the logger to the cache
        loggerMap.put(pubKey, logger);

        // Later calls with the same ID return this same logger and ignore the session and
        // publication they pass in.
        return logger;
    }

    /**
     * Removes the logger from the map.
     *
     * @param publicationID the ID of the publication
     * @return <code>ILogger</code> that was removed or <code>null</code>.
     */
    public synchronized ILogger cleanupLogger(int publicationID) {
        Integer pubKey = new Integer(publicationID);

        // remove the logger from the cache
        if (loggerMap.containsKey(pubKey)) {
            // cleanup runs only for loggers this manager created; an unknown ID returns null and
            // does nothing.
            PublicationLogger toRemove = (PublicationLogger) loggerMap.remove(pubKey);
            toRemove.cleanup();
            return toRemove;
        }
        return null;
    }

}
