// Part of the in-memory repository stand-in: what a publication's and a scope's dynamic recipient settings do beyond holding properties.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValues;
import com.crystaldecisions.sdk.plugin.desktop.common.IDynamicRecipientProfileValuesSet;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientPerDocProfileMapping;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientPerDocProfileMappings;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientProviderColumn;
import com.torvevia.sdk.plugin.desktop.publication.IDynamicRecipientProviderColumns;

/**
 * The publication's SI_DYNAMIC_RECIPIENTS_PROFILE_VALUE_MAPPINGS: SI_NAME, SI_USERFULLNAME, SI_EMAIL_ADDRESS and
 * SI_ENTERPRISE_USER_NAME name the provider's columns of the recipients' identifier, full name, e-mail address and
 * repository user name; SI_PROVIDER_COLUMNS is an array of columns (SI_INDEX, SI_PROVIDER_COLUMN_NAME), found by
 * their SI_INDEX; SI_PER_DOC_PROFILE_VALUE_MAPPINGS an array of per-document mappings (SI_SOURCE_DOC_ID,
 * SI_DYNAMIC_RECIPIENT_VARIABLE_MAPPINGS: an array of SI_VARIABLE_NAME, SI_PROVIDER_COLUMN_INDEX and SI_INDEX, the
 * mapping's 0-based position). A scope's SI_DYNAMIC_RECIPIENT_PROFILE_VALUES_SET is an array of rows, each an array
 * of values (SI_PROVIDER_COLUMN, SI_OBJECT_VALUE).
 */
final class DynamicRecipients
{
    private static final String SOURCE_DOCUMENT_ID = Bags.propertyName("SourceDocumentID");
    private static final String VARIABLE_MAPPINGS = Bags.propertyName("DynamicRecipientVariableMappings");
    private static final String VARIABLE_NAME = Bags.propertyName("VariableName");
    private static final String PROVIDER_COLUMN_INDEX = Bags.propertyName("ProviderColumnIndex");
    private static final String INDEX = Bags.propertyName("Index");
    private static final String PROVIDER_COLUMN = Bags.propertyName("ProviderColumn");
    private static final String OBJECT_VALUE = Bags.propertyName("ObjectValue");

    private DynamicRecipients()
    {
    }

    static void register()
    {
        Bags.implement(IDynamicRecipientPerDocProfileMappings.class, PerDocMappings::new);
        Bags.implement(IDynamicRecipientPerDocProfileMapping.class, PerDocMapping::new);
        Bags.implement(IDynamicRecipientProviderColumns.class, Columns::new);
        Bags.implement(IDynamicRecipientProfileValuesSet.class, ValuesSet::new);
        Bags.implement(IDynamicRecipientProfileValues.class, Values::new);
    }

    /** The item bags of an array bag. */
    private static List<PropertyBag> items(PropertyBag array)
    {
        List<PropertyBag> items = new ArrayList<PropertyBag>();
        if (array != null && array.getValue(PropertyIDs.SI_TOTAL) != null)
        {
            for (Object item : new PropertyArrayHelper(array, PropertyIDs.SI_TOTAL))
            {
                if (item instanceof PropertyBag)
                {
                    items.add((PropertyBag) item);
                }
            }
        }
        return items;
    }

    /** The item of the array whose property holds the value, as the type; null when there is none. */
    private static <T> T itemWith(PropertyBag array, Object property, int value, Class<T> type)
    {
        for (PropertyBag item : items(array))
        {
            if (item.getValue(property) != null && item.getInt(property) == value)
            {
                return Bags.view(type, item);
            }
        }
        return null;
    }

    /** The publication's per-document mappings, found by document. */
    public static class PerDocMappings
    {
        private final PropertyBag m_bag;

        PerDocMappings(PropertyBag bag)
        {
            m_bag = bag;
        }

        public IDynamicRecipientPerDocProfileMapping find(int documentID)
        {
            return itemWith(m_bag, SOURCE_DOCUMENT_ID, documentID, IDynamicRecipientPerDocProfileMapping.class);
        }
    }

    /** A document's mapping: its personalized fields are the variables of its variable mappings. */
    public static class PerDocMapping
    {
        private final PropertyBag m_bag;

        PerDocMapping(PropertyBag bag)
        {
            m_bag = bag;
        }

        public String[] getDocPersonalizationFields()
        {
            List<String> fields = new ArrayList<String>();
            for (PropertyBag mapping : items(m_bag.getPropertyBag(VARIABLE_MAPPINGS)))
            {
                fields.add(mapping.getString(VARIABLE_NAME));
            }
            return fields.toArray(new String[fields.size()]);
        }

        /** The provider column mapped to the field, or -1. */
        public int getProviderColumnIndex(String field)
        {
            for (PropertyBag mapping : items(m_bag.getPropertyBag(VARIABLE_MAPPINGS)))
            {
                if (field.equals(mapping.getString(VARIABLE_NAME)))
                {
                    return mapping.getInt(PROVIDER_COLUMN_INDEX);
                }
            }
            return -1;
        }
    }

    /** The provider's columns, found by their index. */
    public static class Columns
    {
        private final PropertyBag m_bag;

        Columns(PropertyBag bag)
        {
            m_bag = bag;
        }

        public Object get(Integer index)
        {
            return itemWith(m_bag, INDEX, index, IDynamicRecipientProviderColumn.class);
        }
    }

    /** A scope's rows of personalization values. */
    public static class ValuesSet
    {
        private final Bags.Items m_items;

        ValuesSet(PropertyBag bag)
        {
            m_items = new Bags.Items(bag, IDynamicRecipientProfileValues.class);
        }

        public int size()
        {
            return m_items.size();
        }

        public IDynamicRecipientProfileValues getDynamicRecipientProfileValues(int index)
        {
            return (IDynamicRecipientProfileValues) m_items.get(index);
        }

        /** A new, empty row. */
        public IDynamicRecipientProfileValues add(String kind)
        {
            m_items.add(new PropertyBag());
            return getDynamicRecipientProfileValues(size() - 1);
        }

        public Iterator<Object> iterator()
        {
            return m_items.iterator();
        }
    }

    /** A row of personalization values, by provider column. */
    public static class Values
    {
        private final PropertyBag m_bag;

        Values(PropertyBag bag)
        {
            m_bag = bag;
        }

        public Object findObject(int providerColumn)
        {
            for (PropertyBag value : items(m_bag))
            {
                if (value.getValue(PROVIDER_COLUMN) != null && value.getInt(PROVIDER_COLUMN) == providerColumn)
                {
                    return value.getValue(OBJECT_VALUE);
                }
            }
            return null;
        }

        public void addNew(int providerColumn, Object value)
        {
            PropertyBag entry = new PropertyBag();
            entry.setProperty(PROVIDER_COLUMN, providerColumn);
            entry.setProperty(OBJECT_VALUE, value);
            new Bags.Items(m_bag, Object.class).add(entry);
        }
    }
}
