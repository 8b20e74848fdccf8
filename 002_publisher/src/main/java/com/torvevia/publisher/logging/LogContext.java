package com.torvevia.publisher.logging;

/**
 * Encapsulates a log resource string identifier and an array of parameters used during formatting. The parameters array
 * can be null if the resource code is a simple string.
 */
public class LogContext {
    /**
     * Looked up as a key in the log message resources, so it should be one of the LogResourceCode
     * constants.
     */
    public String code;
    /**
     * May be null when the resource is a plain string with no placeholders to fill.
     */
    public Object[] params;

    /**
     * Creates a <code>LogContext</code> with a resource code and a parameters array used during formatting.
     *
     * @param code the resource code
     * @param params an array of parameters for formatting
     */
    public LogContext ( String code, Object[] params ) {
        // Both values are stored as given, with no copy and no null check.
        this.code = code;
        this.params = params;
    }

    /** Creates a <code>LogContext</code> for a resource string that takes no parameters. */
    public LogContext ( String code ) { this ( code, null ); }
}
