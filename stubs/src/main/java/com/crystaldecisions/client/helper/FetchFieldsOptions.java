/* Stand-in for the report engine's helper that builds the options of a fields request
   (declared for the report data provider's calls). */
package com.crystaldecisions.client.helper;

public class FetchFieldsOptions
{
    /** The options with result fields asked for. */
    public static int addResultFieldOption(int options)
    {
        throw new UnsupportedOperationException();
    }

    /** The options with group condition fields asked for. */
    public static int addGroupConditionFieldOption(int options)
    {
        throw new UnsupportedOperationException();
    }
}
