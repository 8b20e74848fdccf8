/*
 * Wraps a Runnable so it runs inside a named trace-log async step, whose spec is taken when the
 * wrapper is built and applied each time run executes.
 */
package com.torvevia.publisher.processing.threadpool;

import com.sap.tracelog.Context;
import com.sap.tracelog.Scope;
import com.sap.tracelog.TraceLog;

/**
 * A Runnable that wraps another Runnable allowing TraceLogContext information to be captured.
 */
public class TraceLogRunnableWrapper
	implements Runnable
{
	public TraceLogRunnableWrapper( Runnable runnable, String name )
	{
		this.runnable = runnable;
		this.name = name;
		// Captured in the constructor, on the creating thread, rather than in run.
		asyncStepSpec = Context.Updater.get().makeAsyncStepSpec();
	}
	
	@Override
	public void run() 
	{
		Scope.Scoper scoper = TraceLog.S.asyncStep( asyncStepSpec, Context.StepName.Make.stepName( "PublishingService", name ) ).scope( name );
		try
		{
			runnable.run();
		}
		finally
		{
			// Closed in finally so the scope ends even when the wrapped task throws.
			scoper.close();
		}
	}

	private final Runnable runnable;
	private final String name;
	private final Context.AsyncStepSpec asyncStepSpec;
}
