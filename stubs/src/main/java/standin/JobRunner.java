// Part of the in-memory repository stand-in: a kind of job that the stand-in job server runs.
package standin;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

/**
 * Found through java.util.ServiceLoader. run() works on the job object (through the server's store); returning
 * sets SI_SCHEDULE_STATUS to success, an exception to failure with its message as SI_ERROR_MESSAGE.
 */
public interface JobRunner
{
    boolean accepts(IInfoObject job) throws Exception;

    void run(IInfoObject job, InfoStore serverStore) throws Exception;
}
