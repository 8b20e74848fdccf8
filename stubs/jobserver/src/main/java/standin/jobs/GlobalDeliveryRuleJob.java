// Part of the stand-in job server: the global delivery rule job of a publication.
package standin.jobs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.common.IProcessingPublicationInfo;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import standin.InfoStore;
import standin.JobRunner;
import standin.Platform;

/**
 * Runs a job marked SI_PUBLICATION_GLOBAL_DELIVERY_RULE_JOB: a copy of the publication's rule document carrying
 * the rule (SI_DELIVERY_RULE_EXPRESSION) and whether to deliver when it holds (SI_DELIVER_IF_ALERT_IS_TRUE). The
 * rule is evaluated on the document's table (SI_DATA: SI_COLUMNS and SI_ROWS); the job sets
 * SI_PROCESSINFO.SI_DELIVERY_SKIPPED to true when the result differs from that setting (delivery is skipped),
 * else false.
 * <p>
 * A rule is one comparison, {@code <left> <op> <value>}, with op one of = != &lt;&gt; &lt; &lt;= &gt; &gt;=:
 * <ul>
 * <li>{@code <column> <op> <value>} holds when at least one row's cell in that column (name ignoring case)
 * compares so with the value, e.g. {@code Amount > 100}, {@code Region = 'East'}. Both sides numbers: compared as
 * numbers; otherwise as text ignoring case. A value may be quoted with ' or ".</li>
 * <li>{@code ROWS <op> <number>} compares the number of rows, e.g. {@code ROWS > 0}.</li>
 * </ul>
 * A rule of another form, an unknown column or a document without a table fails the job.
 */
public class GlobalDeliveryRuleJob implements JobRunner
{
    private static final Pattern RULE = Pattern.compile("\\s*(.+?)\\s*(<=|>=|!=|<>|=|<|>)\\s*(.*?)\\s*");
    private static final String ROWS = "ROWS";

    public boolean accepts(IInfoObject job)
    {
        return ((PropertyBag) job.properties()).getBoolean("SI_PUBLICATION_GLOBAL_DELIVERY_RULE_JOB");
    }

    public void run(IInfoObject job, InfoStore serverStore)
    {
        IProcessingPublicationInfo rule = (IProcessingPublicationInfo) job;
        String expression = rule.getDeliveryRuleExpression();
        boolean holds = holds(expression, table(job));
        boolean skipped = holds != rule.isDeliverIfAlertIsTrue();
        ((PropertyBag) ((PropertyBag) job.properties()).getProperties("SI_PROCESSINFO", true))
            .setProperty("SI_DELIVERY_SKIPPED", skipped);
    }

    /** The job's table, or that of the document it was made from. */
    private static PropertyBag table(IInfoObject job)
    {
        PropertyBag bag = (PropertyBag) job.properties();
        PropertyBag data = bag.getPropertyBag("SI_DATA");
        if (data == null)
        {
            PropertyBag source = Platform.repository().get(bag.getInt(PropertyIDs.SI_PARENTID));
            data = source != null ? source.getPropertyBag("SI_DATA") : null;
        }
        if (data == null)
        {
            throw new IllegalArgumentException("The global delivery rule document \"" + job.getTitle()
                + "\" has no data to evaluate the rule on.");
        }
        return data;
    }

    /** Whether the rule holds on the table (SI_COLUMNS, SI_ROWS); throws IllegalArgumentException for a bad rule. */
    public static boolean holds(String expression, PropertyBag data)
    {
        Matcher matcher = expression != null ? RULE.matcher(expression) : null;
        if (matcher == null || !matcher.matches() || matcher.group(3).isEmpty())
        {
            throw new IllegalArgumentException("Delivery rule not understood: \"" + expression
                + "\" (expected <column> <op> <value> or ROWS <op> <number>).");
        }
        String left = matcher.group(1);
        String op = matcher.group(2);
        String value = unquote(matcher.group(3));
        List<Object> rows = items(data, "SI_ROWS");
        if (ROWS.equalsIgnoreCase(left))
        {
            if (number(value) == null)
            {
                throw new IllegalArgumentException("Delivery rule \"" + expression + "\": ROWS needs a number.");
            }
            return compare(String.valueOf(rows.size()), op, value);
        }
        int column = columnIndex(items(data, "SI_COLUMNS"), unquote(left), expression);
        for (Object row : rows)
        {
            List<Object> cells = row instanceof PropertyBag ? items((PropertyBag) row) : new ArrayList<Object>();
            Object cell = column < cells.size() ? cells.get(column) : null;
            if (cell != null && compare(String.valueOf(cell), op, value))
            {
                return true;
            }
        }
        return false;
    }

    private static int columnIndex(List<Object> columns, String name, String expression)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            if (name.equalsIgnoreCase(String.valueOf(columns.get(i))))
            {
                return i;
            }
        }
        throw new IllegalArgumentException("Delivery rule \"" + expression + "\": the document has no column \""
            + name + "\" (columns: " + columns + ").");
    }

    private static boolean compare(String cell, String op, String value)
    {
        BigDecimal a = number(cell);
        BigDecimal b = number(value);
        int order = a != null && b != null ? a.compareTo(b)
            : cell.trim().toLowerCase(Locale.ROOT).compareTo(value.toLowerCase(Locale.ROOT));
        if (op.equals("="))
        {
            return order == 0;
        }
        if (op.equals("!=") || op.equals("<>"))
        {
            return order != 0;
        }
        if (op.equals("<"))
        {
            return order < 0;
        }
        if (op.equals("<="))
        {
            return order <= 0;
        }
        return op.equals(">") ? order > 0 : order >= 0;
    }

    private static BigDecimal number(String text)
    {
        try
        {
            return new BigDecimal(text.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static String unquote(String text)
    {
        if (text.length() >= 2 && (text.startsWith("'") && text.endsWith("'")
            || text.startsWith("\"") && text.endsWith("\"")))
        {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    private static List<Object> items(PropertyBag data, String name)
    {
        PropertyBag array = data.getPropertyBag(name);
        return array != null ? items(array) : new ArrayList<Object>();
    }

    private static List<Object> items(PropertyBag array)
    {
        return new PropertyArrayHelper(array, PropertyIDs.SI_TOTAL);
    }
}
