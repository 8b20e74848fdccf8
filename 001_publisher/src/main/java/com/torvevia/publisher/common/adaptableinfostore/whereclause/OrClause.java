/*
 * Holds a list of sub-clauses of which at least one must hold; rendered with or between them.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

import java.util.List;

public class OrClause implements WhereClause
{
    public final List<WhereClause> clauses;

    public OrClause(List<WhereClause> clauses) {
        this.clauses = clauses;
    }

    public <T> T accept(WhereClauseVisitor<T> visitor)
    {
        return visitor.visit(this);
    }
}
