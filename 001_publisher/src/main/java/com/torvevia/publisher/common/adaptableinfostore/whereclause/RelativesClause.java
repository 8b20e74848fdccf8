/*
 * Describes a hierarchy query: related objects of the kind set by RelativesType, found through the
 * relationship clause starting from objects matching the root clause.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

public class RelativesClause implements WhereClause
{
    /**
     * Each kind pairs the function name used in the query string with two flags, set so that
     * PARENTS and ANCESTORS are child-to-parent and DESCENDANTS and ANCESTORS are recursive.
     */
    public enum RelativesType
    {
        CHILDREN("children", false, false),
        PARENTS("parents", true, false),
        DESCENDANTS("descendants", false, true),
        ANCESTORS("ancestors", true, true);

        public final String functionName;

        public final boolean isChildToParent;

        public final boolean isRecursive;

        RelativesType(String functionName, boolean isChildToParent, boolean isRecursive)
        {
            this.functionName = functionName;
            this.isChildToParent = isChildToParent;
            this.isRecursive = isRecursive;
        }
    }

    public final RelativesType relativesType;

    public final WhereClause relationshipClause;

    public final WhereClause rootClause;

    public RelativesClause(RelativesType relativesType, WhereClause relationshipClause, WhereClause rootClause)
    {
        this.relativesType = relativesType;
        this.relationshipClause = relationshipClause;
        this.rootClause = rootClause;
    }

    public <T> T accept(WhereClauseVisitor<T> visitor)
    {
        return visitor.visit(this);
    }
}
