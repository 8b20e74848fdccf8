// Part of the in-memory repository stand-in: stores the objects, answers queries and holds the rights.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * Objects are property bags keyed by SI_ID. Callers get and give deep copies; nothing is stored until commit.
 * Rights: members of the Administrators group (transitively) and the owner have every right; otherwise the
 * SI_RIGHTS items (SI_PRINCIPAL_ID, SI_RIGHT_ID, SI_GRANTED) of the object, then of its SI_PARENTID chain, decide
 * (a denial for the user or one of its groups wins over a grant); with none, only view is granted.
 */
public class Repository
{
    public static final int RIGHT_VIEW = 3;

    public static final Integer SI_TABLE = IDHelper.getID("SI_TABLE");
    public static final Integer SI_RIGHTS = IDHelper.getID("SI_RIGHTS");
    public static final Integer SI_PRINCIPAL_ID = IDHelper.getID("SI_PRINCIPAL_ID");
    public static final Integer SI_RIGHT_ID = IDHelper.getID("SI_RIGHT_ID");
    public static final Integer SI_GRANTED = IDHelper.getID("SI_GRANTED");
    public static final Integer SI_SCOPE = IDHelper.getID("SI_SCOPE");
    public static final String SCOPE_THIS = "this";
    public static final String SCOPE_DESCENDANTS = "descendants";
    /** The principal that every user is one of. */
    public static final int EVERYONE = 1;

    private static final List<String> SYSTEM_KINDS = Arrays.asList("User", "UserGroup", "Profile", "Service",
        "Server", "SystemInfo", "Plugin");
    private static final String ADMINISTRATORS = "Administrators";

    private final TreeMap<Integer, PropertyBag> m_objects = new TreeMap<Integer, PropertyBag>();
    private int m_nextID = 1000;

    /** A new object of the kind with the next id (no files: an earlier process's are cleared); stored when committed. */
    public synchronized PropertyBag add(String kind)
    {
        FileStore.deleteAll(m_nextID);
        PropertyBag bag = new PropertyBag();
        bag.setProperty(PropertyIDs.SI_ID, m_nextID++);
        bag.setProperty(PropertyIDs.SI_KIND, kind);
        return bag;
    }

    /** Stores an object with the id it carries (for the loader); same as commit. */
    public synchronized void put(PropertyBag bag)
    {
        commit(bag);
    }

    /** Stores a deep copy of the object, replacing the stored one; later new ids stay above its id. */
    public synchronized void commit(PropertyBag bag)
    {
        Integer id = Query.idOf(bag);
        if (id == null)
        {
            throw new IllegalArgumentException("Object without SI_ID");
        }
        m_objects.put(id, bag.copy());
        m_nextID = Math.max(m_nextID, id + 1);
    }

    /** A deep copy of the stored object, or null. */
    public synchronized PropertyBag get(int id)
    {
        PropertyBag bag = m_objects.get(id);
        return bag != null ? bag.copy() : null;
    }

    /** A deep copy of the first stored object of the kind whose property is the value (text ignoring case), or null. */
    public synchronized PropertyBag find(String kind, Integer property, Object value)
    {
        for (PropertyBag bag : m_objects.values())
        {
            Object stored = bag.getValue(property);
            if (kind.equalsIgnoreCase(bag.getString(PropertyIDs.SI_KIND)) && stored != null
                && String.valueOf(stored).equalsIgnoreCase(String.valueOf(value)))
            {
                return bag.copy();
            }
        }
        return null;
    }

    /** Deep copies of the stored objects that are children of the object in the relation (see Query). */
    public synchronized List<PropertyBag> children(String relation, int id)
    {
        List<PropertyBag> children = new ArrayList<PropertyBag>();
        for (PropertyBag bag : m_objects.values())
        {
            if (Query.parentIDs(bag, relation).contains(id))
            {
                children.add(bag.copy());
            }
        }
        return children;
    }

    /** Deletes the object and its descendants (through SI_PARENTID); returns the ids deleted. */
    public synchronized List<Integer> delete(int id)
    {
        m_objects.remove(id);
        List<Integer> deleted = new ArrayList<Integer>(Collections.singletonList(id));
        for (int i = 0; i < deleted.size(); i++)
        {
            for (PropertyBag bag : new ArrayList<PropertyBag>(m_objects.values()))
            {
                if (deleted.get(i).equals(Query.toInt(bag.getValue(PropertyIDs.SI_PARENTID))))
                {
                    deleted.add(Query.idOf(bag));
                    m_objects.remove(Query.idOf(bag));
                }
            }
        }
        return deleted;
    }

    /**
     * Deep copies of the objects the query selects; a user (not null) sees only the objects it may view, the
     * server (null) sees all. Throws IllegalArgumentException for a query that is not understood.
     */
    public synchronized List<PropertyBag> query(String text, Integer userIDOrNull)
    {
        Query query = Query.parse(text);
        Set<Integer> principals = userIDOrNull != null ? principals(userIDOrNull) : null;
        boolean admin = principals != null && isAdministrator(principals);
        List<PropertyBag> candidates = new ArrayList<PropertyBag>();
        for (PropertyBag bag : m_objects.values())
        {
            if (query.readsTable(tableOf(bag))
                && (principals == null || hasRight(bag, RIGHT_VIEW, userIDOrNull, principals, admin)))
            {
                candidates.add(bag);
            }
        }
        List<PropertyBag> result = new ArrayList<PropertyBag>();
        for (PropertyBag bag : query.select(candidates, m_objects.values()))
        {
            result.add(bag.copy());
        }
        return result;
    }

    /** The table of the object: SI_TABLE when set, else CI_SYSTEMOBJECTS for system kinds, else CI_INFOOBJECTS. */
    public static String tableOf(PropertyBag bag)
    {
        String table = bag.getString(SI_TABLE);
        if (table != null)
        {
            return Query.tableName(table);
        }
        String kind = bag.getString(PropertyIDs.SI_KIND);
        for (String systemKind : SYSTEM_KINDS)
        {
            if (systemKind.equalsIgnoreCase(kind))
            {
                return Query.SYSTEMOBJECTS;
            }
        }
        return Query.INFOOBJECTS;
    }

    public synchronized boolean canView(PropertyBag bag, int userID)
    {
        Set<Integer> principals = principals(userID);
        return hasRight(bag, RIGHT_VIEW, userID, principals, isAdministrator(principals));
    }

    /** Whether the user has the right on the stored object (false when there is no such object). */
    public synchronized boolean hasRight(int objectID, int right, int userID)
    {
        PropertyBag bag = m_objects.get(objectID);
        if (bag == null)
        {
            return false;
        }
        Set<Integer> principals = principals(userID);
        return hasRight(bag, right, userID, principals, isAdministrator(principals));
    }

    /** Grants or denies the right to the principal on the stored object. */
    public synchronized void grant(int objectID, int principalID, int right, boolean granted)
    {
        PropertyBag bag = m_objects.get(objectID);
        if (bag == null)
        {
            throw new IllegalArgumentException("No object " + objectID);
        }
        grant(bag, principalID, right, granted);
    }

    /** Grants or denies the right to the principal in the object's SI_RIGHTS (for objects not yet committed). */
    public static void grant(PropertyBag bag, int principalID, int right, boolean granted)
    {
        grant(bag, principalID, right, null, granted);
    }

    /** As grant, for the scope "this" (the object only), "descendants" (below it only) or null (both). */
    public static void grant(PropertyBag bag, int principalID, int right, String scope, boolean granted)
    {
        PropertyBag rights = bag.getPropertyBag(SI_RIGHTS);
        if (rights == null)
        {
            rights = bag.addArray(SI_RIGHTS).getPropertyBag();
        }
        for (Object item : Query.items(bag, SI_RIGHTS))
        {
            PropertyBag entry = item instanceof PropertyBag ? (PropertyBag) item : new PropertyBag();
            if (Integer.valueOf(principalID).equals(Query.toInt(entry.getValue(SI_PRINCIPAL_ID)))
                && Integer.valueOf(right).equals(Query.toInt(entry.getValue(SI_RIGHT_ID)))
                && (scope == null ? entry.getString(SI_SCOPE) == null : scope.equalsIgnoreCase(entry.getString(SI_SCOPE))))
            {
                entry.setProperty(SI_GRANTED, granted);
                return;
            }
        }
        PropertyBag entry = new PropertyArrayHelper(rights, PropertyIDs.SI_TOTAL).add(null, Property.BAG)
            .getPropertyBag();
        entry.setProperty(SI_PRINCIPAL_ID, principalID);
        entry.setProperty(SI_RIGHT_ID, right);
        entry.setProperty(SI_GRANTED, granted);
        if (scope != null)
        {
            entry.setProperty(SI_SCOPE, scope);
        }
    }

    private boolean hasRight(PropertyBag bag, int right, int userID, Set<Integer> principals, boolean admin)
    {
        if (admin || Integer.valueOf(userID).equals(Query.toInt(bag.getValue(PropertyIDs.SI_OWNERID))))
        {
            return true;
        }
        Set<Integer> seen = new HashSet<Integer>();
        PropertyBag current = bag;
        String scope = SCOPE_THIS;
        while (current != null && seen.add(Query.idOf(current)))
        {
            // the user's own entries come before those of its groups (and of everyone)
            Boolean explicit = explicitRight(current, right, Collections.singleton(userID), scope);
            if (explicit == null)
            {
                explicit = explicitRight(current, right, principals, scope);
            }
            if (explicit != null)
            {
                return explicit;
            }
            Integer parentID = Query.toInt(current.getValue(PropertyIDs.SI_PARENTID));
            current = parentID != null ? m_objects.get(parentID) : null;
            scope = SCOPE_DESCENDANTS;
        }
        return right == RIGHT_VIEW;
    }

    /**
     * False when a principal is denied the right on the object, else true when one is granted it, else null. An
     * entry with SI_SCOPE "this" counts only on the object itself, "descendants" only below it, none on both.
     */
    private static Boolean explicitRight(PropertyBag bag, int right, Set<Integer> principals, String scope)
    {
        Boolean result = null;
        for (Object item : Query.items(bag, SI_RIGHTS))
        {
            if (!(item instanceof PropertyBag))
            {
                continue;
            }
            PropertyBag entry = (PropertyBag) item;
            String entryScope = entry.getString(SI_SCOPE);
            if (Integer.valueOf(right).equals(Query.toInt(entry.getValue(SI_RIGHT_ID)))
                && principals.contains(Query.toInt(entry.getValue(SI_PRINCIPAL_ID)))
                && (entryScope == null || entryScope.equalsIgnoreCase(scope)))
            {
                if (!entry.getBoolean(SI_GRANTED))
                {
                    return Boolean.FALSE;
                }
                result = Boolean.TRUE;
            }
        }
        return result;
    }

    /** The user and all its groups (through SI_USERGROUPS, transitively). */
    private Set<Integer> principals(int userID)
    {
        Set<Integer> principals = new HashSet<Integer>();
        principals.add(EVERYONE);
        LinkedList<Integer> open = new LinkedList<Integer>();
        open.add(userID);
        while (!open.isEmpty())
        {
            Integer id = open.removeFirst();
            if (principals.add(id))
            {
                PropertyBag bag = m_objects.get(id);
                if (bag != null)
                {
                    open.addAll(Query.parentIDs(bag, Query.USERGROUP_USER));
                }
            }
        }
        return principals;
    }

    private boolean isAdministrator(Set<Integer> principals)
    {
        for (Integer id : principals)
        {
            PropertyBag bag = m_objects.get(id);
            if (bag != null && "UserGroup".equalsIgnoreCase(bag.getString(PropertyIDs.SI_KIND))
                && ADMINISTRATORS.equalsIgnoreCase(bag.getString(PropertyIDs.SI_NAME)))
            {
                return true;
            }
        }
        return false;
    }
}
