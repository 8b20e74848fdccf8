/*
 * Static factory methods build clause trees without calling the clause constructors directly, and
 * convertToString turns a finished tree into query text through StringConvertingVisitor. Each
 * factory returns the WhereClause interface, so callers compose results freely, for example
 * and(equals(id, 5), in(id2, list)).
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class WhereClauseBuilder
{
    /**
     * Copies values into a new list, replacing each IInfoObject by its ID so the clause holds
     * plain values; a null collection fails at values.size().
     */
    public static WhereClause in(Integer propertyID, Collection<?> values)
    {
        List<Object> dbvalues = new ArrayList<Object>(values.size());
        for (Object value : values)
        {
            if (value instanceof IInfoObject)
            {
                IInfoObject io = (IInfoObject) value;
                dbvalues.add(io.getID());
            }
            else
            {
                dbvalues.add(value);
            }
        }
        return new InClause(propertyID, dbvalues);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the varargs array; calling with no arguments
     * gives an empty clause that renders as ().
     */
    public static WhereClause or(WhereClause ... clauses)
    {
        return new OrClause(Arrays.asList(clauses));
    }

    public static WhereClause and(WhereClause ... clauses)
    {
        return new AndClause(Arrays.asList(clauses));
    }

    /**
     * Each comparison factory only fixes the operator; the value must be Comparable, for example
     * equals(id, 5) renders as the property name, then = 5.
     */
    public static WhereClause equals(Integer propertyID, Comparable value)
    {
        return new BinaryComparisonClause(BinaryComparisonClause.ComparisonType.EQUAL_TO, propertyID, value);
    }

    public static WhereClause notEquals(Integer propertyID, Comparable value)
    {
        return new BinaryComparisonClause(BinaryComparisonClause.ComparisonType.NOT_EQUAL_TO, propertyID, value);
    }

    public static WhereClause greaterThan(Integer propertyID, Comparable value)
    {
        return new BinaryComparisonClause(BinaryComparisonClause.ComparisonType.GREATER_THAN, propertyID, value);
    }

    public static WhereClause lessThan(Integer propertyID, Comparable value)
    {
        return new BinaryComparisonClause(BinaryComparisonClause.ComparisonType.LESS_THAN, propertyID, value);
    }

    public static WhereClause greaterThanOrEqualTo(Integer propertyID, Comparable value)
    {
        return new BinaryComparisonClause(BinaryComparisonClause.ComparisonType.GREATER_THAN_OR_EQUAL_TO, propertyID, value);
    }

    public static WhereClause lessThanOrEqualTo(Integer propertyID, Comparable value)
    {
        return new BinaryComparisonClause(BinaryComparisonClause.ComparisonType.LESS_THAN_OR_EQUAL_TO, propertyID, value);
    }

    /**
     * Relatives factories take the relationship clause first and the clause for the starting
     * objects second, matching the argument order of the rendered function.
     */
    public static WhereClause descendants(WhereClause relationshipClause, WhereClause rootClause)
    {
        return new RelativesClause(RelativesClause.RelativesType.DESCENDANTS, relationshipClause, rootClause);
    }

    public static WhereClause children(WhereClause relationshipClause, WhereClause rootClause)
    {
        return new RelativesClause(RelativesClause.RelativesType.CHILDREN, relationshipClause, rootClause);
    }

    public static WhereClause ancestors(WhereClause relationshipClause, WhereClause rootClause)
    {
        return new RelativesClause(RelativesClause.RelativesType.ANCESTORS, relationshipClause, rootClause);
    }

    public static WhereClause parents(WhereClause relationshipClause, WhereClause rootClause)
    {
        return new RelativesClause(RelativesClause.RelativesType.PARENTS, relationshipClause, rootClause);
    }

    /**
     * Convert the where clause to a String
     *
     * @param whereClause the clause to convert
     * @return the resulting String
     */
    public static String convertToString(WhereClause whereClause)
    {
        // A new visitor is made for each call; it keeps no state.
        return whereClause.accept(new StringConvertingVisitor());
    }
}
