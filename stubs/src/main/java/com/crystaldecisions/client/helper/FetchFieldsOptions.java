/* Stand-in for the report engine's helper that builds the options of a fields request
   (declared for the report data provider's calls). */
package com.crystaldecisions.client.helper;

public class FetchFieldsOptions
{
    /** The option bits of a fields request: which fields a report source hands back. */
    private static final int RESULT_FIELDS = 1;
    private static final int GROUP_CONDITION_FIELDS = 2;

    /** The options with result fields asked for. */
    public static int addResultFieldOption(int options)
    {
        return options | RESULT_FIELDS;
    }

    /** The options with group condition fields asked for. */
    public static int addGroupConditionFieldOption(int options)
    {
        return options | GROUP_CONDITION_FIELDS;
    }
}
