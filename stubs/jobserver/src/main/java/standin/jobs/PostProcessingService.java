// Part of the stand-in job server: the platform's post-processing service.
package standin.jobs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IDestination;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPluginArtifactFormat;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPluginArtifactFormats;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IScopeBatchScopes;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.foundation.logging.ILogger;
import com.torvevia.publisher.common.ILoggerAdapter;
import com.torvevia.publisher.common.ContextHelper;
import com.torvevia.publisher.common.IScopeFilter;
import com.torvevia.publisher.common.ScopeFilterHelper;
import com.torvevia.publisher.common.internal.LoggerAdapter;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.publisher.logging.LogContext;
import com.torvevia.publisher.logging.LogResourceCode;
import com.torvevia.publisher.logging.PublicationLoggerBase;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingContext;
import com.torvevia.publisher.postprocessing.IPublicationPostProcessingPlugin;
import com.torvevia.publisher.postprocessing.PostProcessingPluginHelper;
import com.torvevia.sdk.oca2.publishing.postprocessing.IPublishingPostProcessingService;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerInfo;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerParams;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;

import standin.InfoStore;
import standin.Platform;
import standin.Session;

/**
 * Runs the publication's post-processing plug-ins (handlers of SI_ON_POST_PROCESS_PERSONALIZED_DOCS) on a scope
 * batch, in the caller's thread. Each plug-in gets, per scope that makes artifacts, a new instance, called once per
 * destination that lists the plug-in's class among its plug-in artifact formats (and for the publication's default
 * formats, as "DefaultDestination"; when none lists it, once for the default destination). The context's documents
 * are the scope's artifacts and the batch's static documents, in the publication's order, its plug-in artifacts
 * those of the other plug-ins for the scope; what handle() returns is committed as plug-in artifacts of the scope
 * batch for that destination. The log4j events logged on this thread during the call (the plug-ins' own and the
 * admin log's) are handed back.
 */
public class PostProcessingService implements IPublishingPostProcessingService
{
    /** The name the back end gives the default destination in SI_DELIVER_TO_DESTINATIONS (ScopeBatchDocuments). */
    private static final String DEFAULT_DESTINATION = "DefaultDestination";
    private static final String ADMIN_LOG = "PublishingPostProcessingService";

    private static final String RELATION = "PublicationScopeBatch-Artifact";

    /** There is one server here: the server group does not matter. */
    public void init(int serverGroupChoice, int serverGroup)
    {
    }

    public PostProcessingResult postProcess(int publicationID, int scopeBatchID) throws SDKException
    {
        PostProcessingResult result = new PostProcessingResult();
        Session session = Platform.server();
        InfoStore store = session.infoStore();
        IPublication publication = (IPublication) one(store, publicationID);
        IPublicationEventHandler handler = publication.getPublicationEventHandlers()
            .getPublicationEventHandler(CePropertyID.SI_ON_POST_PROCESS_PERSONALIZED_DOCS);
        if (handler == null || handler.size() == 0)
        {
            result.success = true;
            result.loggingEvents = new LoggingEvent[0];
            return result;
        }
        IScopeBatch scopeBatch = (IScopeBatch) one(store, scopeBatchID);
        Collector collector = new Collector();
        Logger.getRootLogger().addAppender(collector);
        Logger adminLogger = Logger.getLogger(ADMIN_LOG);
        adminLogger.addAppender(collector);
        try
        {
            Run run = new Run(session, store, publication, scopeBatch, new AdminLog(publicationID, session));
            result.success = true;
            for (int i = 0; i < handler.size(); i++)
            {
                result.success &= runPlugin((IPublicationEventHandlerInfo) handler.get(i), run);
            }
        }
        finally
        {
            adminLogger.removeAppender(collector);
            Logger.getRootLogger().removeAppender(collector);
            // the plug-ins' helper keeps the files it downloaded (by scope batch and object ID) until cleared
            PostProcessingPluginHelper.clearFileCacheForScopeBatch(scopeBatchID);
        }
        result.loggingEvents = collector.m_events.toArray(new LoggingEvent[collector.m_events.size()]);
        return result;
    }

    /** Runs one plug-in on every scope of the batch; false when it failed somewhere. */
    private boolean runPlugin(IPublicationEventHandlerInfo info, Run run) throws SDKException
    {
        String className = info.getPluginClassName();
        Serializable options = null;
        IPublicationEventHandlerParams params = info.getMethodParameters();
        if (params != null && params.getParametersName() != null && params.getParametersName().length > 0)
        {
            options = params.getParameterValue(params.getParametersName()[0]);
        }
        Map<String, IDestination> targets = targets(run.m_publication, className);
        boolean success = true;
        IScopeBatchScopes scopes = run.m_scopeBatch.getScopes();
        for (int i = 0; i < scopes.size(); i++)
        {
            if (!scopes.getScope(i).isGenerateArtifacts())
            {
                continue;
            }
            IPublicationPostProcessingPlugin plugin;
            try
            {
                plugin = (IPublicationPostProcessingPlugin) Class.forName(className, true,
                    Thread.currentThread().getContextClassLoader()).newInstance();
            }
            catch (Throwable t)
            {
                run.m_adminLog.error(new LogContext(LogResourceCode.PostProcessingCodes.PLUGIN_NOT_FOUND,
                    new Object[] {className}), t);
                return false;
            }
            for (Map.Entry<String, IDestination> target : targets.entrySet())
            {
                Context context = new Context(run, className, i + 1, target.getValue(), options);
                IInfoObjects made;
                try
                {
                    made = plugin.handle(context);
                }
                catch (Throwable t)
                {
                    run.m_adminLog.error(new LogContext(LogResourceCode.PostProcessingCodes.PLUGIN_FAILURE,
                        new Object[] {className}), t);
                    success = false;
                    continue;
                }
                try
                {
                    commit(run, made, className, i + 1, target.getKey(), context.m_documents);
                }
                catch (Exception e)
                {
                    run.m_adminLog.error(new LogContext(
                        LogResourceCode.PostProcessingCodes.MERGED_ARTIFACT_COMMIT_FAILED, new Object[] {className}), e);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * The destinations, by name, whose plug-in artifact formats list the class (null stands for the default
     * destination); the default destination alone when none does.
     */
    private static Map<String, IDestination> targets(IPublication publication, String className)
    {
        Map<String, IDestination> targets = new LinkedHashMap<String, IDestination>();
        for (Object item : publication.getSchedulingInfo().getDestinations())
        {
            IDestination destination = (IDestination) item;
            if (lists(destination.getDestinationPluginArtifactFormats(), className))
            {
                targets.put(destination.getName(), destination);
            }
        }
        if (targets.isEmpty() || lists(publication.getDefaultDestinationPluginArtifactFormats(), className))
        {
            targets.put(DEFAULT_DESTINATION, null);
        }
        return targets;
    }

    private static boolean lists(IDestinationPluginArtifactFormats formats, String className)
    {
        for (int i = 0; formats != null && i < formats.size(); i++)
        {
            if (className.equals(((IDestinationPluginArtifactFormat) formats.get(i)).getFormat()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Commits what the plug-in made as plug-in artifacts of the scope for the destination; an object already
     * committed (a plug-in's cached result) gets the destination added.
     */
    private static void commit(Run run, IInfoObjects made, String className, int scopeID, String destination,
        List<IInfoObject> inputs) throws SDKException
    {
        if (made == null || made.isEmpty())
        {
            return;
        }
        IInfoObjects toCommit = run.m_store.newInfoObjectCollection();
        for (IInfoObject object : made)
        {
            PropertyBag bag = (PropertyBag) object.properties();
            IPublicationInfo artifact = (IPublicationInfo) object;
            if (artifact.getSourceDocuments().isEmpty())
            {
                for (IInfoObject input : inputs)
                {
                    artifact.getSourceDocuments().add(input.getID());
                }
            }
            if (object.getTitle() == null)
            {
                object.setTitle(run.m_publication.getTitle());
            }
            // under the instance, as the engine's artifacts: the scope batch's children are its document jobs
            object.setParentID(run.m_publication.getID());
            artifact.setScopeBatch(run.m_scopeBatch.getID());
            artifact.setScopeID(scopeID);
            artifact.setFormat(className);
            bag.setProperty("SI_PUBLICATION_ARTIFACT", Boolean.TRUE);
            bag.setProperty("SI_PLUGIN_ARTIFACT", Boolean.TRUE);
            PropertyBag destinations = bag.getPropertyBag(PropertyIDs.SI_DELIVER_TO_DESTINATIONS);
            if (destinations == null)
            {
                destinations = bag.addArray(PropertyIDs.SI_DELIVER_TO_DESTINATIONS).getPropertyBag();
            }
            PropertyArrayHelper names = new PropertyArrayHelper(destinations, PropertyIDs.SI_TOTAL);
            if (!names.contains(destination))
            {
                names.add(destination);
            }
            toCommit.add(object);
        }
        run.m_store.commit(toCommit, true);
    }

    private static IInfoObject one(InfoStore store, int id) throws SDKException
    {
        IInfoObject found = store.get(id);
        if (found == null)
        {
            throw new SDKException("No object " + id);
        }
        return found;
    }

    /** What the plug-ins of one call share. */
    private static final class Run
    {
        final Session m_session;
        final InfoStore m_store;
        final IPublication m_publication;
        final IScopeBatch m_scopeBatch;
        final ILogger m_adminLog;

        Run(Session session, InfoStore store, IPublication publication, IScopeBatch scopeBatch, ILogger adminLog)
        {
            m_session = session;
            m_store = store;
            m_publication = publication;
            m_scopeBatch = scopeBatch;
            m_adminLog = adminLog;
        }
    }

    /** The context of one plug-in call: one scope of the batch, one destination. */
    private static final class Context implements IPublicationPostProcessingContext
    {
        private final Run m_run;
        private final int m_scopeID;
        private final IDestination m_destination;
        private Serializable m_options;
        final ArrayList<IInfoObject> m_documents = new ArrayList<IInfoObject>();
        private final ArrayList<IInfoObject> m_pluginArtifacts = new ArrayList<IInfoObject>();
        private List<?> m_scopeFilters;

        Context(Run run, String className, int scopeID, IDestination destination, Serializable options)
            throws SDKException
        {
            m_run = run;
            m_scopeID = scopeID;
            m_destination = destination;
            m_options = options;
            int batchID = run.m_scopeBatch.getID();
            List<Integer> statics = run.m_scopeBatch.getDistributionState().getStaticDocuments();
            for (IInfoObject artifact : run.m_store.children(RELATION, batchID))
            {
                IPublicationInfo info = (IPublicationInfo) artifact;
                // the plug-in's own artifacts (for another destination) are no input to it
                if (statics.contains(artifact.getID()) || info.getScopeID() != scopeID
                    || className.equals(info.getFormat()))
                {
                    continue;
                }
                (info.isPluginArtifact() ? m_pluginArtifacts : m_documents).add(artifact);
            }
            for (Integer id : statics)
            {
                IInfoObject document = run.m_store.get(id);
                if (document != null)
                {
                    m_documents.add(document);
                }
            }
            final List<Integer> order = new ArrayList<Integer>(run.m_publication.getDocuments());
            Collections.sort(m_documents, new Comparator<IInfoObject>()
            {
                public int compare(IInfoObject a, IInfoObject b)
                {
                    return position(a) - position(b);
                }

                private int position(IInfoObject document)
                {
                    Iterator<Integer> sources = ((IPublicationInfo) document).getSourceDocuments().iterator();
                    return sources.hasNext() ? order.indexOf(sources.next()) : order.size();
                }
            });
        }

        public ArrayList getDocuments()
        {
            return m_documents;
        }

        public ArrayList getPluginArtifacts()
        {
            return m_pluginArtifacts;
        }

        public Serializable getOptions()
        {
            return m_options;
        }

        public void setOptions(Serializable options)
        {
            m_options = options;
        }

        public ISecuritySession getSession()
        {
            return m_run.m_session;
        }

        public IEnterpriseSession getEnterpriseSession()
        {
            return m_run.m_session;
        }

        public IInfoStore getInfoStore()
        {
            return m_run.m_store;
        }

        public IPublication getPublication()
        {
            return m_run.m_publication;
        }

        public IScopeBatch getScopeBatch()
        {
            return m_run.m_scopeBatch;
        }

        public int getScopeID()
        {
            return m_scopeID;
        }

        public IDestination getDestination()
        {
            return m_destination;
        }

        public ILogger getAdminLog()
        {
            return m_run.m_adminLog;
        }

        public ILoggerAdapter getAdminLogAdapter()
        {
            return new LoggerAdapter(m_run.m_adminLog);
        }

        public String getTempDirectory()
        {
            return Platform.folder("temp").getPath();
        }

        /** The filter of this context's scope, built (once) from the object by the publisher's own context helper. */
        public IScopeFilter getScopeFilter(IInfoObject object) throws PublishingException
        {
            try
            {
                if (m_scopeFilters == null)
                {
                    ScopeFilterHelper helper = new ScopeFilterHelper(m_run.m_store, m_run.m_scopeBatch.getScopes());
                    m_scopeFilters = m_run.m_scopeBatch.getIsDynamicRecipientsScopeBatch()
                        ? ContextHelper.generateDynamicScopeBatchFilters(object, m_run.m_store, m_run.m_scopeBatch, helper)
                        : ContextHelper.generateEnterpriseScopeBatchFilters(object, m_run.m_store, m_run.m_scopeBatch,
                            helper);
                }
            }
            catch (SDKException e)
            {
                throw new PublishingException.SDKException(e);
            }
            for (Object filter : m_scopeFilters)
            {
                if (((IScopeFilter) filter).getScopeID() == m_scopeID)
                {
                    return (IScopeFilter) filter;
                }
            }
            return null;
        }
    }

    /** The admin log as the plug-ins see it: its lines go to a log4j logger whose events are handed back. */
    private static final class AdminLog extends PublicationLoggerBase
    {
        AdminLog(int publicationID, ISecuritySession session)
        {
            super(publicationID, session);
        }

        protected Logger createLogger()
        {
            Logger logger = Logger.getLogger(ADMIN_LOG);
            logger.setLevel(Level.INFO);
            logger.setAdditivity(false);
            return logger;
        }
    }

    /** Keeps the events logged on the thread that made it. */
    private static final class Collector extends AppenderSkeleton
    {
        private final Thread m_thread = Thread.currentThread();
        final List<LoggingEvent> m_events = new ArrayList<LoggingEvent>();

        protected void append(LoggingEvent event)
        {
            if (Thread.currentThread() == m_thread)
            {
                m_events.add(event);
            }
        }

        public boolean requiresLayout()
        {
            return false;
        }

        public void close()
        {
        }
    }
}
