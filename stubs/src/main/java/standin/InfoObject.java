// Part of the in-memory repository stand-in: what a repository object does beyond holding its properties.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IFiles;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.ISchedulingInfo;
import com.crystaldecisions.sdk.occa.infostore.ISecurityInfo2;
import com.crystaldecisions.sdk.plugin.desktop.common.IFormatInfos;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.scopebatch.ISchedulingDocumentState;

/**
 * The implementation object behind the view of a repository object (see Bags). save() writes the properties that
 * changed since the object was read (all of them for a new object) onto the stored object.
 */
public class InfoObject
{
    static final Integer SI_SCHEDULEINFO = com.crystaldecisions.celib.properties.IDHelper.getID("SI_SCHEDULEINFO");
    private static final String PROG_ID_PREFIX = "CrystalEnterprise.";

    static
    {
        DestinationOptions.register();
        DynamicRecipients.register();
        ScopeBatchStates.register();
    }

    private final PropertyBag m_bag;
    private final InfoStore m_store;
    private PropertyBag m_read;

    InfoObject(PropertyBag bag, InfoStore store, PropertyBag read)
    {
        m_bag = bag;
        m_store = store;
        m_read = read;
    }

    public String getProgID()
    {
        String progID = m_bag.getString(PropertyIDs.SI_PROGID);
        return progID != null ? progID : PROG_ID_PREFIX + m_bag.getString(PropertyIDs.SI_KIND);
    }

    public String getTitle(Locale locale)
    {
        return m_bag.getString(PropertyIDs.SI_NAME);
    }

    /** Titles and files are not localized here. */
    public List<Locale> getTitleLocales()
    {
        return null;
    }

    public List<Locale> getFileLocales()
    {
        return null;
    }

    public IInfoObject getParent() throws SDKException
    {
        return m_store.get(m_bag.getInt(PropertyIDs.SI_PARENTID));
    }

    public ISchedulingInfo getSchedulingInfo()
    {
        return (ISchedulingInfo) Bags.view((PropertyBag) m_bag.getProperties(SI_SCHEDULEINFO, true),
            new SchedulingInfo(m_bag), ISchedulingInfo.class);
    }

    public ISecurityInfo2 getSecurityInfo2()
    {
        return new SecurityInfo(m_bag, m_store.session());
    }

    /** What a global delivery rule job found, kept in its processing info (SI_PROCESSINFO.SI_DELIVERY_SKIPPED). */
    public boolean getDeliverySkipped()
    {
        PropertyBag processInfo = m_bag.getPropertyBag("SI_PROCESSINFO");
        return processInfo != null && processInfo.getBoolean("SI_DELIVERY_SKIPPED");
    }

    /**
     * The formats a document job is asked for: SI_FORMAT_INFO of its processing info (an array of bags with
     * SI_FORMAT_STRING), where the back end copies the publication's settings for the document.
     */
    public IFormatInfos getFormatInfos()
    {
        PropertyBag processInfo = (PropertyBag) m_bag.getProperties("SI_PROCESSINFO", true);
        return (IFormatInfos) Bags.view((PropertyBag) processInfo.getProperties(PropertyIDs.SI_FORMAT_INFO, true), null,
            IFormatInfos.class);
    }

    public IFiles getFiles()
    {
        return new Files(m_bag);
    }

    public IFiles getFiles(Locale locale, IInfoObject.LocaleOption option)
    {
        return getFiles();
    }

    /** A scope batch's state of one of its source documents, keyed by the document's ID. */
    public ISchedulingDocumentState getSchedulingDocumentState(int sourceDocumentID)
    {
        PropertyBag states = (PropertyBag) m_bag.getProperties("SI_SCHEDULING_DOCUMENT_STATE", true);
        PropertyBag state = (PropertyBag) states.getProperties(String.valueOf(sourceDocumentID), true);
        state.setProperty(PropertyIDs.SI_SOURCE_DOC_ID, sourceDocumentID);
        return Bags.view(ISchedulingDocumentState.class, state);
    }

    public void save()
    {
        Repository repository = Platform.repository();
        synchronized (repository)
        {
            int id = m_bag.getInt(PropertyIDs.SI_ID);
            PropertyBag stored = m_read != null ? repository.get(id) : null;
            if (stored == null)
            {
                stored = new PropertyBag();
            }
            if (m_read != null)
            {
                for (Integer key : m_read.keySet())
                {
                    if (!m_bag.containsKey(key))
                    {
                        stored.remove(key);
                    }
                }
            }
            for (Map.Entry<Integer, Property> entry : m_bag.entrySet())
            {
                Property read = m_read != null ? m_read.get(entry.getKey()) : null;
                if (read == null || !same(read.getValue(), entry.getValue().getValue()))
                {
                    Object value = entry.getValue().getValue();
                    stored.add(entry.getKey(), value instanceof PropertyBag ? ((PropertyBag) value).copy() : value,
                        entry.getValue().getFlags());
                }
            }
            repository.commit(stored);
            m_read = m_bag.copy();
        }
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public void deleteNow()
    {
        for (Integer id : Platform.repository().delete(m_bag.getInt(PropertyIDs.SI_ID)))
        {
            FileStore.deleteAll(id);
        }
    }
}
