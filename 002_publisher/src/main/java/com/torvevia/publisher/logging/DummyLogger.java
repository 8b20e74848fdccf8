package com.torvevia.publisher.logging;

import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;

import org.apache.log4j.Logger;

/**
 * A dummy {@link PublicationLoggerBase} whose {@link #createLogger()} always returns <code>null</code>.
 */
public class DummyLogger extends PublicationLoggerBase {
    /**
     * Constructor taking the publication ID and a security session to work with.
     *
     * @param publicationID the corresponding publication for the logger
     * @param session the session used to interact with InfoStore
     */
    public DummyLogger ( int publicationID, ISecuritySession session ) {
        // All state handling is left to the base class; this type only overrides how the logger is
        // created.
        super ( publicationID, session );
    }

    /*
     * (non-Javadoc)
     * @see com.torvevia.publisher.logging.PublicationLoggerBase#createLogger()
     */
    protected Logger createLogger () {
        // Subclasses that return null here get no underlying log4j logger, so anything the base
        // class does with the created logger must tolerate null.
        return null;
    }

}
