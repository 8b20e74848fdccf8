// Part of the in-memory repository stand-in: parses the repository's query text and evaluates it on property bags.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

/**
 * A parsed query: {@code [SELECT] [TOP n | TOP a-b] <props> FROM <table>[, <table>] [WHERE <cond>]
 * [ORDER BY <name> [ASC|DESC]]}. The selection does not trim the objects. Conditions: {@code NAME op value},
 * {@code NAME in (v, ...)}, {@code and}, {@code or}, parentheses, and {@code children}, {@code parents},
 * {@code descendants}, {@code ancestors} over the relations UserGroup-User, Profile-Principal and
 * PublicationScopeBatch-Artifact.
 */
public final class Query
{
    public static final String INFOOBJECTS = "CI_INFOOBJECTS";
    public static final String SYSTEMOBJECTS = "CI_SYSTEMOBJECTS";
    public static final String APPOBJECTS = "CI_APPOBJECTS";

    public static final String USERGROUP_USER = "UserGroup-User";
    public static final String PROFILE_PRINCIPAL = "Profile-Principal";
    public static final String SCOPEBATCH_ARTIFACT = "PublicationScopeBatch-Artifact";

    static final Integer USERGROUPS = IDHelper.getID("SI_USERGROUPS");
    static final Integer PROFILE_VALUES = IDHelper.getID("SI_PROFILE_VALUES");
    static final Integer PROFILE_ID = IDHelper.getID("SI_PROFILE_ID");
    static final Integer PUBLICATION_ARTIFACT = IDHelper.getID("SI_PUBLICATION_ARTIFACT");
    /** The scope batch an object was made for (the engine parents artifacts to the publication instance). */
    static final Integer SCOPE_BATCH = IDHelper.getID("SI_SCOPE_BATCH");

    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=");

    private final Set<String> m_tables = new HashSet<String>();
    private int m_from = 1;
    private int m_to = Integer.MAX_VALUE;
    private Node m_where;
    private Integer[] m_orderBy;
    private boolean m_descending;

    private Query()
    {
    }

    /** Parses the text; throws IllegalArgumentException naming the text when it is not understood. */
    public static Query parse(String text)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("Query not understood: null");
        }
        Query query = new Query();
        new Parser(text, text).parseQuery(query);
        return query;
    }

    /** The table name as the repository knows it (CI_SYSTEMOBJS is CI_SYSTEMOBJECTS). */
    public static String tableName(String name)
    {
        String table = name.trim().toUpperCase(Locale.ROOT);
        if ("CI_SYSTEMOBJS".equals(table))
        {
            return SYSTEMOBJECTS;
        }
        if (INFOOBJECTS.equals(table) || SYSTEMOBJECTS.equals(table) || APPOBJECTS.equals(table))
        {
            return table;
        }
        throw new IllegalArgumentException("Unknown table: " + name);
    }

    /** Whether the query reads the given table. */
    public boolean readsTable(String table)
    {
        return m_tables.contains(tableName(table));
    }

    /**
     * The candidates that match the condition, by SI_ID then by the ORDER BY name, cut by TOP. Relations are
     * followed over all objects.
     */
    public List<PropertyBag> select(Collection<PropertyBag> candidates, Collection<PropertyBag> all)
    {
        Eval eval = new Eval(all);
        List<PropertyBag> found = new ArrayList<PropertyBag>();
        for (PropertyBag bag : candidates)
        {
            if (m_where == null || m_where.test(bag, eval))
            {
                found.add(bag);
            }
        }
        Collections.sort(found, new ValueOrder(new Integer[] {PropertyIDs.SI_ID}, false));
        if (m_orderBy != null)
        {
            Collections.sort(found, new ValueOrder(m_orderBy, m_descending));
        }
        int from = Math.max(m_from, 1) - 1;
        int to = Math.min(m_to, found.size());
        return from >= to ? new ArrayList<PropertyBag>() : new ArrayList<PropertyBag>(found.subList(from, to));
    }

    /** The ids of the objects that are parents of the bag in the relation. */
    static List<Integer> parentIDs(PropertyBag bag, String relation)
    {
        List<Integer> ids = new ArrayList<Integer>();
        if (USERGROUP_USER.equalsIgnoreCase(relation) && isPrincipal(bag))
        {
            for (Object item : items(bag, USERGROUPS))
            {
                addID(ids, toInt(item));
            }
        }
        else if (PROFILE_PRINCIPAL.equalsIgnoreCase(relation) && isPrincipal(bag))
        {
            for (Object item : items(bag, PROFILE_VALUES))
            {
                if (item instanceof PropertyBag)
                {
                    addID(ids, toInt(((PropertyBag) item).getValue(PROFILE_ID)));
                }
            }
        }
        else if (SCOPEBATCH_ARTIFACT.equalsIgnoreCase(relation)
            && (bag.getBoolean(PUBLICATION_ARTIFACT) || bag.getValue(SCOPE_BATCH) != null))
        {
            // the scope batch an object was made for (setScopeBatch: artifacts, static document copies), else the
            // artifact's parent
            Object scopeBatch = bag.getValue(SCOPE_BATCH);
            addID(ids, toInt(scopeBatch != null ? scopeBatch : bag.getValue(PropertyIDs.SI_PARENTID)));
        }
        return ids;
    }

    /** The items of an array property (a bag of items "1".."n" counted by SI_TOTAL); empty when missing. */
    static List<Object> items(PropertyBag bag, Integer arrayID)
    {
        PropertyBag array = bag.getPropertyBag(arrayID);
        return array != null ? new PropertyArrayHelper(array, PropertyIDs.SI_TOTAL) : Collections.emptyList();
    }

    static Integer idOf(PropertyBag bag)
    {
        return toInt(bag.getValue(PropertyIDs.SI_ID));
    }

    static Integer toInt(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).intValue();
        }
        if (value instanceof String)
        {
            try
            {
                return Integer.valueOf(((String) value).trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        return null;
    }

    private static void addID(List<Integer> ids, Integer id)
    {
        if (id != null)
        {
            ids.add(id);
        }
    }

    private static boolean isPrincipal(PropertyBag bag)
    {
        String kind = bag.getString(PropertyIDs.SI_KIND);
        return "User".equalsIgnoreCase(kind) || "UserGroup".equalsIgnoreCase(kind);
    }

    private static Object valueAt(PropertyBag bag, Integer[] path)
    {
        Object value = bag;
        for (Integer id : path)
        {
            if (!(value instanceof PropertyBag))
            {
                return null;
            }
            value = ((PropertyBag) value).getValue(id);
        }
        return value;
    }

    /** Compares a property value with a literal or another value; null when they cannot be compared. */
    private static Integer compare(Object a, Object b)
    {
        if (a == null || b == null || a instanceof PropertyBag || b instanceof PropertyBag)
        {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean)
        {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x == null || y == null ? null : Integer.valueOf(x.compareTo(y));
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null)
        {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static Boolean toBoolean(Object value)
    {
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue() != 0;
        }
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text))
        {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text))
        {
            return Boolean.FALSE;
        }
        return null;
    }

    private static BigDecimal toNumber(Object value)
    {
        if (!(value instanceof Number) && !(value instanceof String))
        {
            return null;
        }
        try
        {
            return new BigDecimal(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** One evaluation: all objects, by id, and the related-id sets computed so far. */
    private static class Eval
    {
        final Collection<PropertyBag> m_all;
        final Map<Integer, PropertyBag> m_byID = new HashMap<Integer, PropertyBag>();
        final Map<Node, Set<Integer>> m_related = new IdentityHashMap<Node, Set<Integer>>();

        Eval(Collection<PropertyBag> all)
        {
            m_all = all;
            for (PropertyBag bag : all)
            {
                m_byID.put(idOf(bag), bag);
            }
        }
    }

    private abstract static class Node
    {
        abstract boolean test(PropertyBag bag, Eval eval);
    }

    private static class And extends Node
    {
        final List<Node> m_parts;

        And(List<Node> parts)
        {
            m_parts = parts;
        }

        boolean test(PropertyBag bag, Eval eval)
        {
            for (Node part : m_parts)
            {
                if (!part.test(bag, eval))
                {
                    return false;
                }
            }
            return true;
        }
    }

    private static class Or extends Node
    {
        final List<Node> m_parts;

        Or(List<Node> parts)
        {
            m_parts = parts;
        }

        boolean test(PropertyBag bag, Eval eval)
        {
            for (Node part : m_parts)
            {
                if (part.test(bag, eval))
                {
                    return true;
                }
            }
            return false;
        }
    }

    private static class Compare extends Node
    {
        final String m_name;
        final Integer[] m_path;
        final String m_op;
        final Object m_value;

        Compare(String name, Integer[] path, String op, Object value)
        {
            m_name = name;
            m_path = path;
            m_op = op;
            m_value = value;
        }

        boolean test(PropertyBag bag, Eval eval)
        {
            Integer result = compare(valueAt(bag, m_path), m_value);
            if (result == null)
            {
                return "!=".equals(m_op) || "<>".equals(m_op);
            }
            int c = result;
            if ("=".equals(m_op))
            {
                return c == 0;
            }
            if ("!=".equals(m_op) || "<>".equals(m_op))
            {
                return c != 0;
            }
            if ("<".equals(m_op))
            {
                return c < 0;
            }
            if (">".equals(m_op))
            {
                return c > 0;
            }
            if ("<=".equals(m_op))
            {
                return c <= 0;
            }
            return c >= 0;
        }
    }

    private static class In extends Node
    {
        final Integer[] m_path;
        final List<Object> m_values;

        In(Integer[] path, List<Object> values)
        {
            m_path = path;
            m_values = values;
        }

        boolean test(PropertyBag bag, Eval eval)
        {
            Object value = valueAt(bag, m_path);
            for (Object item : m_values)
            {
                Integer c = compare(value, item);
                if (c != null && c == 0)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /** children / parents (one step) or descendants / ancestors (all steps) of the objects the root selects. */
    private static class Relatives extends Node
    {
        final String m_relation;
        final boolean m_up;
        final boolean m_recursive;
        final Node m_root;

        Relatives(String relation, boolean up, boolean recursive, Node root)
        {
            m_relation = relation;
            m_up = up;
            m_recursive = recursive;
            m_root = root;
        }

        boolean test(PropertyBag bag, Eval eval)
        {
            Set<Integer> ids = eval.m_related.get(this);
            if (ids == null)
            {
                ids = related(eval);
                eval.m_related.put(this, ids);
            }
            return ids.contains(idOf(bag));
        }

        private Set<Integer> related(Eval eval)
        {
            Set<Integer> frontier = new HashSet<Integer>();
            for (PropertyBag bag : eval.m_all)
            {
                if (m_root.test(bag, eval))
                {
                    frontier.add(idOf(bag));
                }
            }
            Set<Integer> result = new HashSet<Integer>();
            while (!frontier.isEmpty())
            {
                Set<Integer> next = new HashSet<Integer>();
                if (m_up)
                {
                    for (Integer id : frontier)
                    {
                        PropertyBag bag = eval.m_byID.get(id);
                        if (bag != null)
                        {
                            next.addAll(parentIDs(bag, m_relation));
                        }
                    }
                }
                else
                {
                    for (PropertyBag bag : eval.m_all)
                    {
                        if (!Collections.disjoint(parentIDs(bag, m_relation), frontier))
                        {
                            next.add(idOf(bag));
                        }
                    }
                }
                next.removeAll(result);
                result.addAll(next);
                frontier = m_recursive ? next : Collections.<Integer>emptySet();
            }
            return result;
        }
    }

    private static class ValueOrder implements Comparator<PropertyBag>
    {
        private final Integer[] m_path;
        private final boolean m_descending;

        ValueOrder(Integer[] path, boolean descending)
        {
            m_path = path;
            m_descending = descending;
        }

        public int compare(PropertyBag x, PropertyBag y)
        {
            Object a = valueAt(x, m_path);
            Object b = valueAt(y, m_path);
            int c;
            if (a == null || b == null)
            {
                c = (a == null ? 0 : 1) - (b == null ? 0 : 1);
            }
            else
            {
                Integer result = Query.compare(a, b);
                c = result != null ? result : 0;
            }
            return m_descending ? -c : c;
        }
    }

    private static class Token
    {
        static final int WORD = 0;
        static final int NUMBER = 1;
        static final int STRING = 2;
        static final int SYMBOL = 3;

        final int m_type;
        final String m_text;

        Token(int type, String text)
        {
            m_type = type;
            m_text = text;
        }
    }

    /** Recursive-descent parser over the tokens of one text (the whole query or a quoted relation argument). */
    private static class Parser
    {
        private final String m_query;
        private final List<Token> m_tokens;
        private int m_pos;

        Parser(String text, String query)
        {
            m_query = query;
            m_tokens = tokenize(text);
        }

        void parseQuery(Query query)
        {
            acceptWord("select");
            if (acceptWord("top"))
            {
                int first = number();
                if (acceptSymbol("-"))
                {
                    query.m_from = first;
                    query.m_to = number();
                }
                else
                {
                    query.m_to = first;
                }
            }
            while (!isWord("from"))
            {
                if (m_pos >= m_tokens.size())
                {
                    throw error("FROM expected");
                }
                m_pos++;
            }
            m_pos++;
            do
            {
                try
                {
                    query.m_tables.add(tableName(word()));
                }
                catch (IllegalArgumentException e)
                {
                    throw error(e.getMessage());
                }
            }
            while (acceptSymbol(","));
            if (acceptWord("where"))
            {
                query.m_where = or();
            }
            if (acceptWord("order"))
            {
                expectWord("by");
                query.m_orderBy = path(word());
                if (!acceptWord("asc"))
                {
                    query.m_descending = acceptWord("desc");
                }
            }
            expectEnd();
        }

        Node wholeCondition()
        {
            Node node = or();
            expectEnd();
            return node;
        }

        private Node or()
        {
            List<Node> parts = new ArrayList<Node>();
            parts.add(and());
            while (acceptWord("or"))
            {
                parts.add(and());
            }
            return parts.size() == 1 ? parts.get(0) : new Or(parts);
        }

        private Node and()
        {
            List<Node> parts = new ArrayList<Node>();
            parts.add(primary());
            while (acceptWord("and"))
            {
                parts.add(primary());
            }
            return parts.size() == 1 ? parts.get(0) : new And(parts);
        }

        private Node primary()
        {
            if (acceptSymbol("("))
            {
                Node node = or();
                expectSymbol(")");
                return node;
            }
            String name = word();
            String function = name.toLowerCase(Locale.ROOT);
            if (isSymbol("(") && (function.equals("children") || function.equals("parents")
                || function.equals("descendants") || function.equals("ancestors")))
            {
                return relatives(function);
            }
            Integer[] path = path(name);
            if (acceptWord("in"))
            {
                expectSymbol("(");
                List<Object> values = new ArrayList<Object>();
                if (!acceptSymbol(")"))
                {
                    do
                    {
                        values.add(value());
                    }
                    while (acceptSymbol(","));
                    expectSymbol(")");
                }
                return new In(path, values);
            }
            Token op = next();
            if (op.m_type != Token.SYMBOL || !OPERATORS.contains(op.m_text))
            {
                throw error("operator expected after " + name);
            }
            return new Compare(name, path, op.m_text, value());
        }

        private Node relatives(String function)
        {
            expectSymbol("(");
            String relationText = string();
            expectSymbol(",");
            String rootText = string();
            expectSymbol(")");
            Node relation = new Parser(relationText, m_query).wholeCondition();
            String name = null;
            if (relation instanceof Compare)
            {
                Compare compare = (Compare) relation;
                if ("SI_NAME".equalsIgnoreCase(compare.m_name) && "=".equals(compare.m_op)
                    && compare.m_value instanceof String)
                {
                    name = (String) compare.m_value;
                }
            }
            if (name == null || !(USERGROUP_USER.equalsIgnoreCase(name) || PROFILE_PRINCIPAL.equalsIgnoreCase(name)
                || SCOPEBATCH_ARTIFACT.equalsIgnoreCase(name)))
            {
                throw error("unknown relation " + relationText);
            }
            Node root = new Parser(rootText, m_query).wholeCondition();
            boolean up = function.equals("parents") || function.equals("ancestors");
            boolean recursive = function.equals("descendants") || function.equals("ancestors");
            return new Relatives(name, up, recursive, root);
        }

        private Object value()
        {
            Token token = next();
            if (token.m_type == Token.STRING)
            {
                return token.m_text;
            }
            if (token.m_type == Token.NUMBER)
            {
                return decimal(token.m_text);
            }
            if (token.m_type == Token.SYMBOL && token.m_text.equals("-") && peekType() == Token.NUMBER)
            {
                return decimal(next().m_text).negate();
            }
            if (token.m_type == Token.WORD && token.m_text.equalsIgnoreCase("true"))
            {
                return Boolean.TRUE;
            }
            if (token.m_type == Token.WORD && token.m_text.equalsIgnoreCase("false"))
            {
                return Boolean.FALSE;
            }
            if (token.m_type == Token.WORD && token.m_text.equalsIgnoreCase("null"))
            {
                return null;
            }
            throw error("value expected, found " + token.m_text);
        }

        private BigDecimal decimal(String text)
        {
            try
            {
                return new BigDecimal(text);
            }
            catch (NumberFormatException e)
            {
                throw error("bad number " + text);
            }
        }

        private Integer[] path(String name)
        {
            String[] parts = name.toUpperCase(Locale.ROOT).split("\\.");
            Integer[] path = new Integer[parts.length];
            for (int i = 0; i < parts.length; i++)
            {
                if (parts[i].length() == 0)
                {
                    throw error("bad property name " + name);
                }
                path[i] = IDHelper.getID(parts[i]);
            }
            return path;
        }

        private int number()
        {
            Token token = next();
            if (token.m_type != Token.NUMBER)
            {
                throw error("number expected, found " + token.m_text);
            }
            try
            {
                return Integer.parseInt(token.m_text);
            }
            catch (NumberFormatException e)
            {
                throw error("whole number expected, found " + token.m_text);
            }
        }

        private String word()
        {
            Token token = next();
            if (token.m_type != Token.WORD)
            {
                throw error("name expected, found " + token.m_text);
            }
            return token.m_text;
        }

        private String string()
        {
            Token token = next();
            if (token.m_type != Token.STRING)
            {
                throw error("quoted text expected, found " + token.m_text);
            }
            return token.m_text;
        }

        private Token next()
        {
            if (m_pos >= m_tokens.size())
            {
                throw error("unexpected end");
            }
            return m_tokens.get(m_pos++);
        }

        private int peekType()
        {
            return m_pos < m_tokens.size() ? m_tokens.get(m_pos).m_type : -1;
        }

        private boolean isWord(String word)
        {
            return peekType() == Token.WORD && m_tokens.get(m_pos).m_text.equalsIgnoreCase(word);
        }

        private boolean isSymbol(String symbol)
        {
            return peekType() == Token.SYMBOL && m_tokens.get(m_pos).m_text.equals(symbol);
        }

        private boolean acceptWord(String word)
        {
            if (isWord(word))
            {
                m_pos++;
                return true;
            }
            return false;
        }

        private boolean acceptSymbol(String symbol)
        {
            if (isSymbol(symbol))
            {
                m_pos++;
                return true;
            }
            return false;
        }

        private void expectWord(String word)
        {
            if (!acceptWord(word))
            {
                throw error(word + " expected");
            }
        }

        private void expectSymbol(String symbol)
        {
            if (!acceptSymbol(symbol))
            {
                throw error(symbol + " expected");
            }
        }

        private void expectEnd()
        {
            if (m_pos < m_tokens.size())
            {
                throw error("unexpected " + m_tokens.get(m_pos).m_text);
            }
        }

        private IllegalArgumentException error(String reason)
        {
            return new IllegalArgumentException("Query not understood: " + m_query + " (" + reason + ")");
        }

        private List<Token> tokenize(String text)
        {
            List<Token> tokens = new ArrayList<Token>();
            int i = 0;
            int n = text.length();
            while (i < n)
            {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c))
                {
                    i++;
                }
                else if (Character.isLetter(c) || c == '_')
                {
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '.'))
                    {
                        i++;
                    }
                    tokens.add(new Token(Token.WORD, text.substring(start, i)));
                }
                else if (Character.isDigit(c))
                {
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
                    {
                        i++;
                    }
                    tokens.add(new Token(Token.NUMBER, text.substring(start, i)));
                }
                else if (c == '\'' || c == '"')
                {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true)
                    {
                        if (i >= n)
                        {
                            throw error("unterminated quoted text");
                        }
                        char d = text.charAt(i++);
                        if (d != c)
                        {
                            sb.append(d);
                        }
                        else if (i < n && text.charAt(i) == c)
                        {
                            sb.append(c);
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    tokens.add(new Token(Token.STRING, sb.toString()));
                }
                else
                {
                    String two = i + 1 < n ? text.substring(i, i + 2) : "";
                    if (two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">="))
                    {
                        tokens.add(new Token(Token.SYMBOL, two));
                        i += 2;
                    }
                    else if ("(),=<>-*".indexOf(c) >= 0)
                    {
                        tokens.add(new Token(Token.SYMBOL, String.valueOf(c)));
                        i++;
                    }
                    else
                    {
                        throw error("unexpected character " + c);
                    }
                }
            }
            return tokens;
        }
    }
}
