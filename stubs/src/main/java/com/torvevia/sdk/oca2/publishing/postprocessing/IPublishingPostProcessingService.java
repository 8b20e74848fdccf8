/* Stand-in for the platform's post-processing service interface (declared for the back end's calls). */
package com.torvevia.sdk.oca2.publishing.postprocessing;

import org.apache.log4j.spi.LoggingEvent;
import com.crystaldecisions.sdk.exception.SDKException;

public interface IPublishingPostProcessingService
{
    /** The outcome of a post-processing request, with the log lines written while it ran. */
    class PostProcessingResult
    {
        public boolean success;

        public LoggingEvent[] loggingEvents;
    }

    /** Chooses the server group the service runs the plug-ins on. */
    void init(int serverGroupChoice, int serverGroup);

    /** Runs the publication's post-processing plug-ins on the scope batch. */
    PostProcessingResult postProcess(int publicationID, int scopeBatchID) throws SDKException;
}
