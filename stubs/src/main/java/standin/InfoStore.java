// Part of the in-memory repository stand-in: the repository store of a session.
package standin;

import java.util.Iterator;
import java.util.ServiceLoader;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.common.IPublicationInfo;
import com.crystaldecisions.sdk.plugin.desktop.report.IReport;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroup;
import com.crystaldecisions.sdk.occa.infostore.IContent;
import com.crystaldecisions.sdk.occa.infostore.IDestinationPlugin;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.agnostic.IAgnostic;
import com.torvevia.sdk.plugin.desktop.common.internal.AbstractPrincipal;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.torvevia.sdk.plugin.desktop.scopebatch.IScopeBatch;
import com.torvevia.sdk.plugin.desktop.service.IService;

/**
 * Queries return the objects the session's user may view, typed by kind. commit and save write only what changed
 * since an object was read. schedule runs each object's job on the job server: a job (a copy made for scheduling)
 * runs itself, as does an object sent to its destinations (SI_PSS_SERVICE SEND_TO_SERVICE); any other object
 * gets a new instance that runs, made from the object as it is in memory (the stored object is not changed
 * but for SI_NEW_JOB_ID). SI_NEW_JOB_ID names the job. The job is the first JobRunner (ServiceLoader) that
 * takes it; with none, the job fails.
 */
public class InfoStore implements IInternalInfoStore
{
    /** SI_SCHEDULE_STATUS while a job waits or runs, on success and on failure. */
    public static final int PENDING = 9;
    public static final int SUCCESS = 1;
    public static final int FAILURE = 3;
    /** The SI_PSS_SERVICE of an object scheduled to deliver to its destinations. */
    public static final String SEND_TO_SERVICE = "DestinationCPPSchedulingService";

    private final Session m_session;

    InfoStore(Session session)
    {
        m_session = session;
    }

    public Session session()
    {
        return m_session;
    }

    public IInfoObjects query(String query) throws SDKException
    {
        InfoObjects result = new InfoObjects(this);
        try
        {
            for (PropertyBag bag : Platform.repository().query(query, m_session.getUserID()))
            {
                result.add(wrap(bag, true));
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new SDKException(e.getMessage());
        }
        return result;
    }

    /** The stored object, as a query returns it; null when there is none or the session's user may not view it. */
    public IInfoObject get(int id)
    {
        PropertyBag bag = Platform.repository().get(id);
        return bag != null && Platform.repository().canView(bag, m_session.getUserID()) ? wrap(bag, true) : null;
    }

    /** The objects that are children of the object in the relation (see Query) and that the user may view. */
    public IInfoObjects children(String relation, int id)
    {
        InfoObjects result = new InfoObjects(this);
        for (PropertyBag bag : Platform.repository().children(relation, id))
        {
            if (Platform.repository().canView(bag, m_session.getUserID()))
            {
                result.add(wrap(bag, true));
            }
        }
        return result;
    }

    public IInfoObjects newInfoObjectCollection()
    {
        return new InfoObjects(this);
    }

    /**
     * The atomic flag is ignored here: objects are saved one at a time, so an exception leaves the
     * earlier ones stored. The platform's atomic commit stores all of them or none.
     */
    public void commit(IInfoObjects objects, boolean atomic) throws SDKException
    {
        for (IInfoObject object : objects)
        {
            object.save();
        }
    }

    public void schedule(IInfoObjects objects) throws SDKException
    {
        schedule(objects, true, true);
    }

    /**
     * Both flags are ignored here: every job starts at once, and the time and recurrence in its
     * scheduling info are never read. The platform runs an instance when its schedule says.
     */
    public void schedule(IInfoObjects objects, boolean atomic, boolean scheduleNow) throws SDKException
    {
        for (IInfoObject object : objects)
        {
            PropertyBag bag = (PropertyBag) object.properties();
            IInfoObject job = object;
            // a send-to (delivery to the object's destinations) runs on the object itself
            if (!bag.getBoolean(IDs.SI_JOB) && !SEND_TO_SERVICE.equals(bag.getString(PropertyIDs.SI_PSS_SERVICE)))
            {
                job = newInfoObjectCollection().copy(object, 2);
                job.setParentID(object.getID());
                job.properties().setProperty(PropertyIDs.SI_INSTANCE, true);
            }
            bag.setProperty(PropertyIDs.SI_NEW_JOB_ID, job.getID());
            if (job == object)
            {
                object.save();
            }
            else
            {
                // the instance is made from the object as it is here; the stored object only learns the job's id
                Repository repository = Platform.repository();
                synchronized (repository)
                {
                    PropertyBag stored = repository.get(object.getID());
                    if (stored != null)
                    {
                        stored.setProperty(PropertyIDs.SI_NEW_JOB_ID, job.getID());
                        repository.commit(stored);
                    }
                }
            }
            job.properties().setProperty(PropertyIDs.SI_SCHEDULE_STATUS, PENDING);
            job.save();
            start(job.getID());
        }
    }

    /** Runs the job of the stored object on the job server's threads. */
    private void start(final int jobID)
    {
        Platform.runJob(new Runnable()
        {
            public void run()
            {
                InfoStore server = Platform.server().infoStore();
                IInfoObject job = null;
                try
                {
                    job = server.get(jobID);
                    boolean ran = false;
                    for (Iterator<JobRunner> it = ServiceLoader.load(JobRunner.class).iterator(); !ran && it.hasNext();)
                    {
                        JobRunner runner = it.next();
                        if (runner.accepts(job))
                        {
                            runner.run(job, server);
                            ran = true;
                        }
                    }
                    if (!ran)
                    {
                        throw new IllegalStateException("No job server runs objects of kind " + job.getKind());
                    }
                    job.properties().setProperty(PropertyIDs.SI_SCHEDULE_STATUS, SUCCESS);
                }
                catch (Throwable t)
                {
                    if (job == null)
                    {
                        return;
                    }
                    job.properties().setProperty(PropertyIDs.SI_SCHEDULE_STATUS, FAILURE);
                    job.properties().setProperty(PropertyIDs.SI_ERROR_MESSAGE, String.valueOf(t.getMessage()));
                }
                try
                {
                    job.save();
                }
                catch (SDKException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public IPluginMgr getPluginMgr()
    {
        return new PluginMgr(this);
    }

    /** The object as the interfaces of its kind; a read object remembers what it was, for save. */
    IInfoObject wrap(PropertyBag bag, boolean stored)
    {
        PropertyBag read = stored ? bag.copy() : null;
        InfoObject impl = "Publication".equalsIgnoreCase(bag.getString(PropertyIDs.SI_KIND))
            ? new Publication(bag, this, read) : new InfoObject(bag, this, read);
        return (IInfoObject) Bags.view(bag, impl, typesOf(bag.getString(PropertyIDs.SI_KIND)));
    }

    private static Class<?>[] typesOf(String kind)
    {
        if ("Publication".equalsIgnoreCase(kind))
        {
            return new Class<?>[] {IPublication.class};
        }
        if ("ScopeBatch".equalsIgnoreCase(kind))
        {
            return new Class<?>[] {IScopeBatch.class};
        }
        if ("User".equalsIgnoreCase(kind))
        {
            return new Class<?>[] {IUser.class, AbstractPrincipal.class};
        }
        if ("UserGroup".equalsIgnoreCase(kind))
        {
            return new Class<?>[] {IUserGroup.class, AbstractPrincipal.class};
        }
        if ("Service".equalsIgnoreCase(kind))
        {
            return new Class<?>[] {IService.class};
        }
        if ("Server".equalsIgnoreCase(kind))
        {
            return new Class<?>[] {IServer.class};
        }
        if ("DestinationPlugin".equalsIgnoreCase(kind))
        {
            return new Class<?>[] {IDestinationPlugin.class};
        }
        Class<?> documentType = "Agnostic".equalsIgnoreCase(kind) ? IAgnostic.class
            : "CrystalReport".equalsIgnoreCase(kind) ? IReport.class : IInfoObject.class;
        return new Class<?>[] {documentType, IContent.class, IPublicationInfo.class,
            IProcessingPublicationInfo.class};
    }
}
