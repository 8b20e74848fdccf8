/*
 * Matches a property against a list of candidate values; WhereClauseBuilder.in fills the list,
 * replacing info objects by their IDs.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

import java.util.List;

public class InClause implements WhereClause
{
    /**
     * The property to check.
     */
    public final Integer propertyID;

    /**
     * The values to compare against.
     */
    public final List<Object> values;

    public InClause(Integer propertyID, List<Object> values)
    {
        this.propertyID = propertyID;
        // The list reference is stored as given, not copied.
        this.values = values;
    }

    public <T> T accept(WhereClauseVisitor<T> visitor)
    {
        return visitor.visit(this);
    }
}
