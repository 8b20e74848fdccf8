// Part of the in-memory repository stand-in: typed views of property bags.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * A platform interface over a property bag, as a proxy: a method that an implementation object of the view
 * declares (same name and parameters) runs there; otherwise a getter {@code getFooBar()} or {@code isFooBar()}
 * reads the property SI_FOO_BAR (or the name given in NAMES), a setter writes it, and a getter of a platform
 * interface returns the nested bag as that interface. An interface that is a List or Collection shows the bag's
 * array items (PropertyArrayHelper) as its elements.
 */
public final class Bags implements InvocationHandler
{
    /** Getter names whose property is not SI_ plus the name in capitals with underscores. */
    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static
    {
        NAMES.put("ID", "SI_ID");
        NAMES.put("Title", "SI_NAME");
        NAMES.put("ParentID", "SI_PARENTID");
        NAMES.put("OwnerID", "SI_OWNERID");
        NAMES.put("SubmitterID", "SI_SUBMITTERID");
        NAMES.put("CUID", "SI_CUID");
        NAMES.put("ProgID", "SI_PROGID");
        NAMES.put("ProcessingInfo", "SI_PROCESSINFO");
        NAMES.put("Alive", "SI_SERVER_IS_ALIVE");
        NAMES.put("Groups", "SI_USERGROUPS");
        NAMES.put("ParentGroups", "SI_USERGROUPS");
        NAMES.put("Documents", "SI_PUBLICATION_DOCUMENTS");
        NAMES.put("Profiles", "SI_PUBLICATION_PROFILES");
        NAMES.put("PrincipalsReRun", "SI_PRINCIPALS_RERUN");
        NAMES.put("SchedulingInfo", "SI_SCHEDULEINFO");
        // setIsReadyForRedistribution writes what isReadyForRedistribution reads
        NAMES.put("IsReadyForRedistribution", "SI_READY_FOR_REDISTRIBUTION");
        // a scope batch's state, as the back end's failure-retry query names it
        NAMES.put("PublicationServiceState", "SI_PUBLICATION_LAST_STATE");
        NAMES.put("SourceDocumentID", "SI_SOURCE_DOC_ID");
        NAMES.put("FullName", "SI_USERFULLNAME");
    }

    /** Makers of the implementation objects of views of a type, for the methods that are more than data. */
    private static final Map<Class<?>, Function<PropertyBag, Object>> s_impls =
        new HashMap<Class<?>, Function<PropertyBag, Object>>();

    private final PropertyBag m_bag;
    private final Object m_impl;
    private final Class<?> m_elementType;

    private Bags(PropertyBag bag, Object impl, Class<?> elementType)
    {
        m_bag = bag;
        m_impl = impl;
        m_elementType = elementType;
    }

    /** Interfaces that views of a type implement too (the platform's internal types behind public ones). */
    private static final Map<Class<?>, Class<?>> s_internal = new HashMap<Class<?>, Class<?>>();

    static
    {
        s_internal.put(com.torvevia.sdk.plugin.desktop.common.IConfiguredService.class,
            com.torvevia.sdk.plugin.desktop.common.internal.ConfiguredService.class);
    }

    /** Views of the type made without an implementation object get one from the maker. */
    public static synchronized void implement(Class<?> type, Function<PropertyBag, Object> maker)
    {
        s_impls.put(type, maker);
    }

    /** The bag as the given interfaces; impl (may be null) implements the methods that are more than data. */
    public static Object view(PropertyBag bag, Object impl, Class<?>... types)
    {
        if (impl == null)
        {
            Function<PropertyBag, Object> maker;
            synchronized (Bags.class)
            {
                maker = s_impls.get(types[0]);
            }
            impl = maker != null ? maker.apply(bag) : null;
        }
        if (types.length == 1 && s_internal.containsKey(types[0]))
        {
            types = new Class<?>[] {s_internal.get(types[0])};
        }
        return Proxy.newProxyInstance(Bags.class.getClassLoader(), types,
            new Bags(bag, impl, elementType(types[0])));
    }

    @SuppressWarnings("unchecked")
    public static <T> T view(Class<T> type, PropertyBag bag)
    {
        return (T) view(bag, null, type);
    }

    /** The bag behind a view, or the object itself when it is no view. */
    public static Object bagOf(Object value)
    {
        if (value != null && Proxy.isProxyClass(value.getClass())
            && Proxy.getInvocationHandler(value) instanceof Bags)
        {
            return ((Bags) Proxy.getInvocationHandler(value)).m_bag;
        }
        return value;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Object[] arguments = args == null ? new Object[0] : args;
        if (m_impl != null)
        {
            try
            {
                Method own = m_impl.getClass().getMethod(method.getName(), method.getParameterTypes());
                own.setAccessible(true);
                return own.invoke(m_impl, arguments);
            }
            catch (NoSuchMethodException e)
            {
                // not implemented there: a data method
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class)
        {
            if (name.equals("equals"))
            {
                return bagOf(arguments[0]) == m_bag;
            }
            return name.equals("hashCode") ? System.identityHashCode(m_bag) : method.invoke(m_bag, arguments);
        }
        if (name.equals("properties") && arguments.length == 0)
        {
            return m_bag;
        }
        Method listMethod = m_elementType != null ? listMethod(method) : null;
        if (listMethod != null)
        {
            return listMethod.invoke(new Items(m_bag, m_elementType), arguments);
        }
        if (m_elementType != null && name.equals("add") && arguments.length <= 1)
        {
            // a new element; one argument names it
            PropertyBag element = new PropertyBag();
            if (arguments.length == 1)
            {
                element.setProperty(PropertyIDs.SI_NAME, arguments[0]);
            }
            Items items = new Items(m_bag, m_elementType);
            items.add(element);
            return items.get(items.size() - 1);
        }
        if (m_elementType != null && name.startsWith("get") && arguments.length == 1
            && method.getParameterTypes()[0] == int.class)
        {
            // getScope(i), getPrincipalID(i): the element at the index
            return new Items(m_bag, m_elementType).get((Integer) arguments[0]);
        }
        if (name.startsWith("set") && arguments.length == 1)
        {
            m_bag.setProperty(propertyName(name.substring(3)), bagOf(arguments[0]));
            return null;
        }
        if (name.startsWith("get") && arguments.length == 1)
        {
            // a keyed getter: getFoo(key) reads the property named as the key in the bag SI_FOO
            PropertyBag keyed = (PropertyBag) m_bag.getProperties(propertyName(name.substring(3)), true);
            return new Bags(keyed, null, null).read(String.valueOf(arguments[0]), method.getReturnType(),
                method.getGenericReturnType());
        }
        if (name.startsWith("set") && arguments.length == 2)
        {
            PropertyBag keyed = (PropertyBag) m_bag.getProperties(propertyName(name.substring(3)), true);
            keyed.setProperty(String.valueOf(arguments[0]), bagOf(arguments[1]));
            return null;
        }
        if (name.startsWith("get") && arguments.length == 0)
        {
            return read(propertyName(name.substring(3)), method.getReturnType(), method.getGenericReturnType());
        }
        if (name.startsWith("is") && arguments.length == 0)
        {
            return read(propertyName(name.substring(2)), method.getReturnType(), method.getGenericReturnType());
        }
        if (name.startsWith("has") && arguments.length == 0)
        {
            // hasFooBar() reads what setFooBar wrote
            return read(propertyName(name.substring(3)), method.getReturnType(), method.getGenericReturnType());
        }
        throw new UnsupportedOperationException(method.toString());
    }

    /** The List method of the same name and parameters, or null. */
    private static Method listMethod(Method method)
    {
        try
        {
            return List.class.getMethod(method.getName(), method.getParameterTypes());
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    /** SI_ plus the name in capitals, words split by underscores: getScheduleStatus reads SI_SCHEDULE_STATUS,
        getDefaultPSSServiceCUID SI_DEFAULT_PSS_SERVICE_CUID. */
    static String propertyName(String name)
    {
        String known = NAMES.get(name);
        if (known != null)
        {
            return known;
        }
        StringBuilder sb = new StringBuilder("SI");
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            boolean acronymEnd = i > 0 && Character.isUpperCase(name.charAt(i - 1)) && i + 1 < name.length()
                && Character.isLowerCase(name.charAt(i + 1));
            if (Character.isUpperCase(c) && (i == 0 || !Character.isUpperCase(name.charAt(i - 1)) || acronymEnd))
            {
                sb.append('_');
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    private Object read(String property, Class<?> type, Type genericType)
    {
        if (type == boolean.class || type == Boolean.class)
        {
            return m_bag.getBoolean(property);
        }
        if (type == int.class || type == Integer.class && m_bag.getValue(property) != null)
        {
            return m_bag.getInt(property);
        }
        if (type == long.class)
        {
            return (long) m_bag.getInt(property);
        }
        if (type == String.class)
        {
            return m_bag.getString(property);
        }
        if (type.isInterface() && !type.getName().startsWith("java."))
        {
            PropertyBag nested = (PropertyBag) m_bag.getProperties(property, true);
            return view(nested, null, type);
        }
        if (Collection.class.isAssignableFrom(type) || type == Iterator.class)
        {
            PropertyBag nested = (PropertyBag) m_bag.getProperties(property, true);
            List<Object> items = new Items(nested, argumentType(genericType));
            if (Set.class.isAssignableFrom(type))
            {
                return new LinkedHashSet<Object>(items);
            }
            return type == Iterator.class ? items.iterator() : items;
        }
        return m_bag.getValue(property);
    }

    /**
     * The element type of a collection interface: its type argument, else the interface of the same package named
     * as the collection's singular (IDestinations holds IDestination, IActualConfigProperties IActualConfigProperty).
     */
    private static Class<?> elementType(Class<?> type)
    {
        boolean collection = Iterable.class.isAssignableFrom(type);
        for (Method method : type.getMethods())
        {
            boolean listLike = method.getName().equals("size") || method.getName().equals("iterator");
            collection |= listLike && method.getParameterTypes().length == 0;
        }
        if (!collection)
        {
            return null;
        }
        for (Type superType : type.getGenericInterfaces())
        {
            Class<?> argument = argumentType(superType);
            if (argument != Object.class)
            {
                return argument;
            }
        }
        String name = type.getName();
        String singular = name.endsWith("ies") ? name.substring(0, name.length() - 3) + "y"
            : name.substring(0, name.length() - 1);
        try
        {
            return Class.forName(singular, false, type.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            return Object.class;
        }
    }

    private static Class<?> argumentType(Type type)
    {
        if (type instanceof ParameterizedType)
        {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (arguments.length == 1 && arguments[0] instanceof Class)
            {
                return (Class<?>) arguments[0];
            }
        }
        return Object.class;
    }

    /** The array items of a bag; a bag item is shown as the element interface when there is one. */
    static final class Items extends AbstractList<Object>
    {
        private final PropertyBag m_bag;
        private final PropertyArrayHelper m_array;
        private final Class<?> m_type;

        Items(PropertyBag bag, Class<?> type)
        {
            if (bag.getProperty(PropertyIDs.SI_TOTAL) == null)
            {
                bag.setProperty(PropertyIDs.SI_TOTAL, 0);
            }
            m_bag = bag;
            m_array = new PropertyArrayHelper(bag, PropertyIDs.SI_TOTAL);
            m_type = type;
        }

        public Object get(int index)
        {
            Object item = m_array.get(index);
            if (item instanceof PropertyBag && m_type.isInterface() && !m_type.getName().startsWith("java."))
            {
                return view((PropertyBag) item, null, m_type);
            }
            return item;
        }

        public int size()
        {
            return m_array.size();
        }

        public void add(int index, Object element)
        {
            if (index != size())
            {
                throw new UnsupportedOperationException("insert");
            }
            m_array.add(bagOf(element));
        }

        public Object set(int index, Object element)
        {
            Object old = m_array.get(index);
            m_bag.setProperty(String.valueOf(index + 1), bagOf(element));
            return old;
        }

        public Object remove(int index)
        {
            Object old = get(index);
            int size = size();
            for (int i = index + 1; i < size; i++)
            {
                m_bag.setProperty(String.valueOf(i), m_array.get(i));
            }
            m_bag.remove(String.valueOf(size));
            m_bag.setProperty(PropertyIDs.SI_TOTAL, size - 1);
            return old;
        }
    }
}
