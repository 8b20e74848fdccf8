package com.torvevia.publisher.document;

import java.util.List;

/**
 * Tree of filter clauses: AND and OR nodes combine their sub-clauses, a LEAF carries one
 * personalization entry.
 */
public interface IFilterClause
{
    enum ClauseType
    {
        LEAF, AND, OR
    }

    /**
     * Filled for AND and OR nodes; a LEAF carries its entry instead.
     */
    List<IFilterClause> getSubClauses();

    ClauseType getClauseType();

    IPersonalizationEntry getEntry();
}
