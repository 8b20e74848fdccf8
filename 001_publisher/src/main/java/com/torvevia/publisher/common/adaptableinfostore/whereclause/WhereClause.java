/*
 * Common type for all clause nodes, dispatching to a visitor through accept.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

public interface WhereClause
{
    <T> T accept(WhereClauseVisitor<T> visitor);
}
