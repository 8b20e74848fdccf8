// Part of the in-memory repository stand-in: a collection of repository objects of a store.
package standin;

import java.util.ArrayList;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

public class InfoObjects extends ArrayList<IInfoObject> implements IInfoObjects
{
    /** Copy mode that makes a new object, a job made from the source. */
    private static final int COPY_AS_INSTANCE = 2;

    private final InfoStore m_store;

    InfoObjects(InfoStore store)
    {
        m_store = store;
    }

    /** A new object of the kind, with its final SI_ID; stored on commit. */
    public IInfoObject add(String kind)
    {
        IInfoObject object = m_store.wrap(Platform.repository().add(kind), false);
        add(object);
        return object;
    }

    /** A new object of the plug-in's kind. */
    public IInfoObject add(IPluginInfo pluginInfo)
    {
        return add(((PropertyBag) Bags.bagOf(pluginInfo)).getString(PropertyIDs.SI_NAME));
    }

    /**
     * Copy mode 2 makes a new object (a new SI_ID), a job that runs in place when scheduled; other modes copy the object with its own SI_ID,
     * so that saving the copy writes only what was changed through it.
     */
    public IInfoObject copy(IInfoObject source, int copyMode) throws SDKException
    {
        PropertyBag bag = ((PropertyBag) source.properties()).copy();
        IInfoObject copy;
        if (copyMode == COPY_AS_INSTANCE)
        {
            // the copy shares the source's file folder until it gets files of its own (see Files)
            String filesPath = new Files(bag).getFRSPathURL();
            int id = Platform.repository().add(source.getKind()).getInt(PropertyIDs.SI_ID);
            bag.setProperty(PropertyIDs.SI_ID, id);
            if (bag.getPropertyBag(PropertyIDs.SI_FILES) != null)
            {
                bag.getPropertyBag(PropertyIDs.SI_FILES).setProperty(Files.SI_PATH, filesPath);
            }
            bag.setProperty(IDs.SI_JOB, true);
            bag.remove(PropertyIDs.SI_SCHEDULE_STATUS);
            bag.remove(PropertyIDs.SI_NEW_JOB_ID);
            copy = m_store.wrap(bag, false);
        }
        else
        {
            copy = m_store.wrap(bag, true);
        }
        add(copy);
        return copy;
    }
}
