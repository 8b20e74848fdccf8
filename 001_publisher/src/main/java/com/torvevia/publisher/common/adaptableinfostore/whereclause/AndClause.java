/*
 * Holds a list of sub-clauses that must all hold; a visitor renders or evaluates it through
 * accept.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

import java.util.List;

public class AndClause implements WhereClause
{
    public final List<WhereClause> clauses;

    public AndClause(List<WhereClause> clauses) {
        this.clauses = clauses;
    }

    public <T> T accept(WhereClauseVisitor<T> visitor)
    {
        return visitor.visit(this);
    }
}
