/* Stand-in for the platform's trace log: starts trace steps whose scopes log through log4j (declared for the back
   end's calls). */
package com.sap.tracelog;

public final class TraceLog
{
    /** The trace log of this process. */
    public static final TraceLog S = new TraceLog();

    private TraceLog()
    {
    }

    /** A step that continues, on this thread, the work started where the spec was made. */
    public Scope asyncStep(Context.AsyncStepSpec spec, Context.StepName stepName)
    {
        return new Scope(spec, stepName);
    }
}
