/*
 * Represents one property compared against a constant value, with the operator chosen from
 * ComparisonType, which carries both the symbol used when rendering and a test on a compareTo
 * result.
 */
package com.torvevia.publisher.common.adaptableinfostore.whereclause;

public class BinaryComparisonClause implements WhereClause
{
    /**
     * Each constant tests the sign of a compareTo result, and the signs are mirrored for ordering:
     * LESS_THAN accepts a positive result, which matches value.compareTo(propertyValue) with the
     * clause value on the left.
     */
    public enum ComparisonType
    {
        EQUAL_TO("=")
        {
            public boolean test(int compareToResult)
            {
                return compareToResult == 0;
            }
        },
        NOT_EQUAL_TO("!=")
        {
            public boolean test(int compareToResult)
            {
                return compareToResult != 0;
            }
        },
        LESS_THAN("<")
        {
            public boolean test(int compareToResult)
            {
                // For example a result of 3 passes here and fails GREATER_THAN.
                return compareToResult > 0;
            }
        },
        GREATER_THAN(">")
        {
            public boolean test(int compareToResult)
            {
                return compareToResult < 0;
            }
        },
        LESS_THAN_OR_EQUAL_TO("<=")
        {
            public boolean test(int compareToResult)
            {
                return compareToResult >= 0;
            }
        },
        GREATER_THAN_OR_EQUAL_TO(">=")
            {
                public boolean test(int compareToResult)
                {
                    return compareToResult <= 0;
                }
            };

        /**
         * Operator text written into the query string by the string-converting visitor.
         */
        public final String symbol;

        ComparisonType(String symbol)
        {
            this.symbol = symbol;
        }

        public abstract boolean test(int compareToResult);
    }

    public final ComparisonType comparisonType;

    public final Integer propertyID;

    public final Comparable value;

    public BinaryComparisonClause(ComparisonType comparisonType, Integer propertyID, Comparable value)
    {
        this.comparisonType = comparisonType;
        this.propertyID = propertyID;
        this.value = value;
    }

    public <T> T accept(WhereClauseVisitor<T> visitor)
    {
        return visitor.visit(this);
    }
}
