/*
 * Renders a clause tree as query text by recursive visiting: And and Or wrap their children in
 * parentheses with the joining word between, comparisons and in-lists write the property name from
 * IDHelper.idToName, and relatives clauses embed their nested clauses as quoted string arguments.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

import com.crystaldecisions.celib.properties.IDHelper;

class StringConvertingVisitor implements WhereClauseVisitor<String>
{
    /**
     * Wraps the text in single quotes and doubles any embedded quote, so O'Neil becomes 'O''Neil'.
     */
    private static String makeStringConstant(String string)
    {
        return "'" + string.replace("'", "''") + "'";
    }

    /**
     * Numbers are written bare, booleans as 1 or 0, and everything else as a quoted string; a null
     * value falls to the last branch and becomes the quoted text null.
     */
    private static String valueToString(Object value)
    {
        if (value instanceof Number)
        {
            return value.toString();
        }
        else if (value instanceof Boolean)
        {
            Boolean booleanValue = (Boolean) value;
            return booleanValue ? "1" : "0";
        }
        else
        {
            return makeStringConstant(String.valueOf(value));
        }
    }

    @Override
    public String visit(InClause inClause)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(IDHelper.idToName(inClause.propertyID));
        sb.append(" in (");
        boolean first = true;
        // An empty list yields the name followed by in ().
        for (Object value : inClause.values)
        {
            if (!first)
            {
                sb.append(", ");
            }
            first = false;
            sb.append(valueToString(value));
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String visit(AndClause andClause)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean first = true;
        // The first flag puts separators only between items; an empty list renders as ().
        for (WhereClause whereClause : andClause.clauses)
        {
            if (!first)
            {
                sb.append(" and ");
            }
            first = false;
            sb.append(whereClause.accept(this));
        }
        sb.append(")");
        return sb.toString();
    }

    public String visit(OrClause orClause)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean first = true;
        for (WhereClause whereClause : orClause.clauses)
        {
            if (!first)
            {
                sb.append(" or ");
            }
            first = false;
            sb.append(whereClause.accept(this));
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String visit(BinaryComparisonClause binaryComparisonClause)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(IDHelper.idToName(binaryComparisonClause.propertyID));
        sb.append(" ");
        sb.append(binaryComparisonClause.comparisonType.symbol);
        sb.append(" ");
        sb.append(valueToString(binaryComparisonClause.value));
        return sb.toString();
    }

    @Override
    public String visit(RelativesClause relativesClause)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(relativesClause.relativesType.functionName);
        sb.append("(");
        // Nested clauses are rendered first and then quoted, so their own quotes are doubled
        // again, for example an inner 'a' becomes ''a''.
        sb.append(makeStringConstant(relativesClause.relationshipClause.accept(this)));
        sb.append(", ");
        sb.append(makeStringConstant(relativesClause.rootClause.accept(this)));
        sb.append(")");
        return sb.toString();
    }
}
