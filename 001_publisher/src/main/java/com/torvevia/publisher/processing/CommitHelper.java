package com.torvevia.publisher.processing;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Saves info objects, remembering per instance which IDs were saved and which were found gone, so
 * later attempts skip the existence query.
 */
public class CommitHelper
{
    private static ILogger LOG = LoggerManager.getLogger(CommitHelper.class);

    private Set<Integer>	m_objectsFailedCommit		= Collections
                                                                .synchronizedSet(new HashSet<Integer>());		
    private Set<Integer>	m_objectsSuccessfulCommit	= Collections
                                                                .synchronizedSet(new HashSet<Integer>());

    /**
     * Errors are logged and never thrown, so the caller cannot tell whether a save succeeded.
     */
    public void attemptCommit(IInfoObject infoObject, IInfoStore infoStore)
    {
        // ignore this object to avoid exceptions for objects we know are not committable
        if (m_objectsFailedCommit.contains(infoObject.getID()))
        {
            return;
        }

        try
        {
            // use Successful list to avoid query in case we have completed already-processed
            // infoobject
            if (m_objectsSuccessfulCommit.contains(infoObject.getID()))
            {
                infoObject.save();
            }
            else
            {
                // if the infoobject is still committable, do it!
                // if for some reason this query returns 0 results it is definitely a failure
                if (infoStore.query("select SI_ID from ci_infoobjects where si_id =" + infoObject.getID()).size() == 1)
                {
                    infoObject.save();
                    m_objectsSuccessfulCommit.add(infoObject.getID());
                }                
                else
                {
                    LOG.warn("InfoObject with ID " + infoObject.getID() + " is no longer available in CMS");
                    m_objectsFailedCommit.add(infoObject.getID());
                }

            }
        }
        catch (SDKException e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("An error occured attempting to commit InfoObject with ID " + infoObject.getID() + ".");
            }
        }

    }
}
