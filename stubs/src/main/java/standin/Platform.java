// Part of the in-memory repository stand-in: the one repository of this process, its sessions, jobs and folders.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * The folders come from system properties that point at this machine: standin.files.dir (objects' files, see
 * FileStore), standin.outbox.dir (e-mail), standin.ftp.dir (the FTP server), standin.temp.dir; each defaults to
 * a folder under java.io.tmpdir.
 */
public final class Platform
{
    private static Repository s_repository = new Repository();
    private static final Map<String, Session> s_sessions = new HashMap<String, Session>();
    private static int s_nextSession = 1;
    private static final List<String> s_deliveries = new ArrayList<String>();
    private static final ExecutorService s_jobs = Executors.newCachedThreadPool(new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r, "standin-job");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Platform()
    {
    }

    public static synchronized Repository repository()
    {
        return s_repository;
    }

    /** Starts again with an empty repository and no sessions. */
    public static synchronized void reset()
    {
        s_repository = new Repository();
        s_sessions.clear();
        s_deliveries.clear();
    }

    /** Records what a destination job delivered (a file or a message, and where). */
    public static synchronized void delivered(String what)
    {
        s_deliveries.add(what);
    }

    public static synchronized List<String> deliveries()
    {
        return new ArrayList<String>(s_deliveries);
    }

    /** Logs the user of that name on; throws when there is no such user. */
    public static synchronized Session logon(String userName)
    {
        PropertyBag user = repository().find("User", PropertyIDs.SI_NAME, userName);
        if (user == null)
        {
            throw new IllegalArgumentException("No user " + userName);
        }
        Session session = new Session(String.valueOf(s_nextSession++), user.getInt(PropertyIDs.SI_ID));
        s_sessions.put(session.getSessionID(), session);
        return session;
    }

    /** A session of the Administrator user, as the platform's own servers use. */
    public static Session server()
    {
        return logon("Administrator");
    }

    /** The logged-on session of that id, or null. */
    public static synchronized Session session(String sessionID)
    {
        return s_sessions.get(sessionID);
    }

    /** Runs a job on the job server's threads. */
    public static void runJob(Runnable job)
    {
        s_jobs.execute(job);
    }

    /** The folder named by the system property standin.NAME.dir, or standin-NAME under java.io.tmpdir. */
    public static File folder(String name)
    {
        String path = System.getProperty("standin." + name + ".dir");
        File folder = path != null ? new File(path)
            : new File(System.getProperty("java.io.tmpdir"), "standin-" + name);
        folder.mkdirs();
        return folder;
    }
}
