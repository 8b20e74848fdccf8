/*
 * One method per clause type, so a new clause type needs a method here and in every
 * implementation.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

public interface WhereClauseVisitor<T>
{
    T visit(InClause inClause);

    T visit(AndClause andClause);

    T visit(OrClause orClause);

    T visit(BinaryComparisonClause binaryComparisonClause);

    T visit(RelativesClause relativesClause);
}
