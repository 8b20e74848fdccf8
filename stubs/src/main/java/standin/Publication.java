// Part of the in-memory repository stand-in: what a publication does beyond holding its properties.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTarget;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationDocumentProfileTargets;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandler;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerInfo;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlerParams;
import com.torvevia.sdk.plugin.desktop.publication.IPublicationEventHandlers;

/**
 * The documents are SI_PUBLICATION_DOCUMENTS; those also in SI_STATIC_DOCUMENTS are delivered as they are, the
 * others are scheduled. Per-document settings are keyed by document ID: SI_DOCUMENT_PROCESSING_INFO and
 * SI_PUBLICATION_DOCUMENT_PROFILE_TARGETS hold a bag named as the document's ID; SI_PUBLICATION_EVENT_HANDLERS a
 * bag named as the event's property, an array of handler bags (SI_PLUGIN_CLASS_NAME, SI_METHOD_PARAMETERS).
 */
public class Publication extends InfoObject
{
    private final PropertyBag m_bag;
    private final InfoStore m_store;

    Publication(PropertyBag bag, InfoStore store, PropertyBag read)
    {
        super(bag, store, read);
        m_bag = bag;
        m_store = store;
    }

    static
    {
        Bags.implement(IPublicationEventHandlers.class, bag -> new Keyed(bag, IPublicationEventHandler.class));
        Bags.implement(IPublicationDocumentProfileTargets.class,
            bag -> new Keyed(bag, IPublicationDocumentProfileTarget.class));
        Bags.implement(IPublicationEventHandler.class, Handlers::new);
        Bags.implement(IPublicationEventHandlerParams.class, Params::new);
    }

    public Collection<IInfoObject> getSchedulableDocuments() throws SDKException
    {
        List<Object> statics = Query.items(m_bag, IDs.SI_STATIC_DOCUMENTS);
        List<IInfoObject> result = new ArrayList<IInfoObject>();
        for (IInfoObject document : documents(IDs.SI_PUBLICATION_DOCUMENTS))
        {
            if (!statics.contains(document.getID()))
            {
                result.add(document);
            }
        }
        return result;
    }

    public Collection<IInfoObject> getStaticDocuments() throws SDKException
    {
        return documents(IDs.SI_STATIC_DOCUMENTS);
    }

    private List<IInfoObject> documents(Integer property) throws SDKException
    {
        // by SI_ID, each once
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (Object id : Query.items(m_bag, property))
        {
            ids.add(Query.toInt(id));
        }
        InfoStore store = Platform.server().infoStore();
        List<IInfoObject> documents = new ArrayList<IInfoObject>();
        for (Integer id : ids)
        {
            IInfoObject document = store.get(id);
            if (document != null)
            {
                documents.add(document);
            }
        }
        return documents;
    }

    /** The settings are corrupt when a document of the publication is not in the repository. */
    public void checkPublicationIntegrity() throws SDKException
    {
        for (Object id : Query.items(m_bag, IDs.SI_PUBLICATION_DOCUMENTS))
        {
            if (Platform.repository().get(Query.toInt(id)) == null)
            {
                throw new SDKException("The publication's document " + id + " is not in the repository.");
            }
        }
    }

    /** -1 when the publication has no global delivery rule document. */
    public int getGlobalDeliveryRuleDocID()
    {
        Object id = m_bag.getValue("SI_GLOBAL_DELIVERY_RULE_DOC_ID");
        return id != null ? Query.toInt(id) : -1;
    }

    /** The publishing server running the publication: this machine. */
    public String getPublicationServerName() throws java.net.UnknownHostException
    {
        return java.net.InetAddress.getLocalHost().getHostName();
    }

    public IProperties getDocumentProcessingInfo(int documentID)
    {
        PropertyBag all = (PropertyBag) m_bag.getProperties(IDs.SI_DOCUMENT_PROCESSING_INFO, true);
        return all.getProperties(String.valueOf(documentID), true);
    }

    /** Settings keyed by ID: a bag named as the key, or null; size() counts them. */
    public static class Keyed
    {
        private final PropertyBag m_bag;
        private final Class<?> m_type;

        Keyed(PropertyBag bag, Class<?> type)
        {
            m_bag = bag;
            m_type = type;
        }

        public int size()
        {
            return m_bag.size();
        }

        private Object get(Object key)
        {
            PropertyBag entry = m_bag.getPropertyBag(key);
            return entry != null ? Bags.view(entry, null, m_type) : null;
        }

        public IPublicationEventHandler getPublicationEventHandler(int eventID)
        {
            return (IPublicationEventHandler) get(eventID);
        }

        public IPublicationDocumentProfileTarget getDocumentProfileTarget(int documentID)
        {
            return (IPublicationDocumentProfileTarget) get(String.valueOf(documentID));
        }
    }

    /** The handlers of an event: an array of IPublicationEventHandlerInfo bags. */
    public static class Handlers
    {
        private final PropertyBag m_bag;

        Handlers(PropertyBag bag)
        {
            m_bag = bag;
        }

        public Object get(int index)
        {
            return new Bags.Items(m_bag, IPublicationEventHandlerInfo.class).get(index);
        }
    }

    /** A handler's parameters: a bag of named string values, in the order given. */
    public static class Params
    {
        private final PropertyBag m_bag;

        Params(PropertyBag bag)
        {
            m_bag = bag;
        }

        public String[] getParametersName()
        {
            List<String> names = new ArrayList<String>();
            for (Integer id : m_bag.keySet())
            {
                names.add(IDHelper.idToName(id));
            }
            return names.toArray(new String[names.size()]);
        }

        public String getParameterValue(String name)
        {
            return m_bag.getString(name);
        }
    }
}
