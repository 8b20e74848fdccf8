package com.torvevia.publisher.processing.threadpool;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs tasks grouped into registered jobs; each job caps how many of its tasks run or wait at once
 * and can be awaited until all finish.
 */
public class SharedThreadPoolExecutor extends ThreadPoolExecutor implements ThreadFactory
{
		private static ILogger LOG = LoggerManager.getLogger( SharedThreadPoolExecutor.class );
		
		private class JobInformation
		{
				int jobID = 0;
				int maxThreads = 0;
				/**
				 * Permits in use equal the job's tasks in flight; all permits free means the job
				 * is idle.
				 */
				Semaphore workerThreadAquisition = null;
				Lock terminateLock = null;
				Condition terminateCondition = null;
				
				JobInformation(int jobID, int numThreads )
				{
						this.maxThreads = numThreads;
						this.workerThreadAquisition = new Semaphore( maxThreads, true );
						this.terminateLock = new ReentrantLock();
						this.terminateCondition = terminateLock.newCondition();	
				}
		}
		
		public static int NoJobID = -1;
		
		private Map<Integer, JobInformation> m_jobs = null;
		private Map<Runnable, Integer> m_taskToJobID = null;
		
		public SharedThreadPoolExecutor( int poolSize )
		{
				//Set the core pool size and max pool size to be the specified pool size
				super( poolSize, poolSize, 600L, TimeUnit.SECONDS, 
								new BlockingSynchronousQueue<Runnable>(true) );
				
				//Set this instance to be a custom thread factory
				
				this.setThreadFactory( this );
				
				m_jobs = new Hashtable<Integer, JobInformation>();
				m_taskToJobID = new Hashtable<Runnable, Integer>();
		}
		
		public int registerJob( int numThreads )
		{
				int jobID = createJobID();
				
				if( LOG.isDebugEnabled() )
				{
						LOG.debug( "Registering job in thread pool with numThreads [" + numThreads + "].  Given ID [" + jobID + "]" );
				}
				
				JobInformation jobInfo = new JobInformation( jobID, numThreads );
				m_jobs.put( jobID, jobInfo );
				
				return jobID;
		}
		
		public void unregisterJob( int jobID ) throws InterruptedException
		{
				if( LOG.isDebugEnabled() )
				{
						LOG.debug( "Unregistering job with ID [" + jobID + "]" );
				}
			
				JobInformation jobInfo = m_jobs.get( jobID );
				
				if( jobInfo == null )
				{
						throw new IllegalArgumentException( "Given ID [" + jobID + "] does not belong to a registered job" );
				}
				
				jobInfo.terminateLock.lock();
				try
				{
						int availablePermits;
						// Loop guards against spurious wakeups; a job with no tasks in flight
						// returns at once.
						while( (availablePermits = jobInfo.workerThreadAquisition.availablePermits()) != jobInfo.maxThreads )
						{
								if( LOG.isDebugEnabled() )
								{
										int remainingTasks = jobInfo.maxThreads - availablePermits;
										LOG.debug( "Job to be unregistered with ID [" + jobID + "] still has [" + remainingTasks + "] tasks remaining" );
								}
								
								jobInfo.terminateCondition.await();
						}
				}
				finally
				{
						jobInfo.terminateLock.unlock();
				}
		
				// Removed only after draining, because afterExecute looks the job up and throws if
				// it is gone.
				m_jobs.remove( jobID );
				
				if( LOG.isDebugEnabled() )
				{
						LOG.debug( "Job with ID [" + jobID + "] is complete and unregistered." );
				}
		}
		
		/**
		 * Blocks until the job has a free permit, then hands the task to the pool, which may block
		 * again until a thread takes it.
		 */
		public void execute( Runnable command, int jobID ) throws InterruptedException
		{
				if( LOG.isDebugEnabled() )
				{
						LOG.debug( "Execute requested for new task for job with ID [" + jobID + "]" );
				}
			
				JobInformation jobInfo = m_jobs.get( jobID );
				
				if( jobInfo == null )
				{
						throw new IllegalArgumentException( "Given ID [" + jobID + "] does not belong to a registered job" );
				}
				
				//Acquire a permit
				jobInfo.workerThreadAquisition.acquire();
				
				//Each submission runs as a task of its own, so that a Runnable submitted again
				//while it still runs keeps a mapping for each run
				final Runnable task = command;
				command = new Runnable() { public void run() { task.run(); } };
				
				//We store the task<->job id mapping here because we want it protected by having 
				//acquired a permit and we do not want it influenced by a command's execution
				//(because execution may be immediate!)
				m_taskToJobID.put( command, jobID );
				
				if( LOG.isDebugEnabled() )
				{
						LOG.debug( "Execute accepted for task in job with ID [" + jobID + "]" );
				}
				
				// If the pool rejects the task here, the permit and mapping are released as after a
				// run, so that unregisterJob does not wait for it.
				try
				{
						super.execute( command );	
				}
				catch( RejectedExecutionException e )
				{
						afterExecute( command, null );
						throw e;
				}
		}
		
		/**
		 * Plain submission is refused because every task must carry a job ID for permit
		 * accounting.
		 */
		@Override
		public void execute(Runnable command) {
				throw new java.lang.UnsupportedOperationException();
		}

		@Override
		public Future<?> submit(Runnable task) {
				throw new java.lang.UnsupportedOperationException();
		}

		@Override
		public Future<?> submit(Callable task) {
				throw new java.lang.UnsupportedOperationException();
		}

		@Override
		public Future<?> submit(Runnable task, Object result) {
				throw new java.lang.UnsupportedOperationException();
		}
		
		/**
		 * {@inheritDoc}
		 * Unblocks any process(es) waiting for this job to terminate if the 
		 * last thread in the job just finished.
		 */
		@Override
		public void afterExecute(Runnable command, Throwable uncaughtError) {
				// Runs on the worker thread after each task; a missing mapping means the task did
				// not come through execute(command, jobID).
				Integer jobID = m_taskToJobID.remove( command );
				if( jobID == null )
				{
						if( LOG.isErrorEnabled() ){
								LOG.error( "Cannot find job ID associated with task of type " + command );
						}
						throw new IllegalArgumentException( "Cannot find job ID associated with task of type " + command );
				}
				
				JobInformation jobInfo = m_jobs.get( jobID );
				if( jobInfo == null ){
						if( LOG.isErrorEnabled() ){
								LOG.error( "Task has job ID [" + jobID + "] that does not belong to a registered job" );
						}
						throw new IllegalArgumentException( "Task has job ID [" + jobID + "] that does not belong to a registered job" );	
				}
				
				if( LOG.isDebugEnabled() ){
						LOG.debug( "Execution complete for task in job with ID [" + jobID + "]" );
				}
				
				//Release a permit
				jobInfo.workerThreadAquisition.release();
				
				// Checking and signalling under terminateLock keeps unregisterJob from missing the
				// wakeup between its check and await().
				jobInfo.terminateLock.lock();
				try
				{
						int availablePermits;
						if( (availablePermits = jobInfo.workerThreadAquisition.availablePermits()) == jobInfo.maxThreads )
						{
								//All permits have been released
								//Unblock thread(s) waiting for the job to terminate
								if( LOG.isDebugEnabled() ){
										LOG.debug( "Signalling termination for job with ID [" + jobID + "]" );
								}
								
								// signal() wakes only one waiter, so only one concurrent
								// unregisterJob call per job is released.
								jobInfo.terminateCondition.signal();
						}
						else if( LOG.isDebugEnabled() )
						{
								int remainingTasks = jobInfo.maxThreads - availablePermits;
								LOG.debug( "Job with ID [" + jobID + "] has [" + remainingTasks + "] tasks being processed" );
						}
				}
				finally
				{
						jobInfo.terminateLock.unlock();
				}

				if( uncaughtError != null )
				{
						if( LOG.isErrorEnabled() ){
								LOG.error( "An error was thrown by a thread run by the SharedThreadPoolExecutor: " + uncaughtError.getMessage(), uncaughtError );
						}
						// Rethrown after the permit is released so the job's accounting stays
						// correct even when a task fails.
						throw new RuntimeException( uncaughtError );
				}
		}

		
		/**
		 * Shared by all executors, so job IDs are unique process-wide and start at 1, never equal
		 * to NoJobID.
		 */
		static AtomicInteger s_JobID = new AtomicInteger( 0 );
		
		private int createJobID()
		{
				return s_JobID.incrementAndGet();
		}
		
		static Integer s_NumCreatedThreads = 0;
		
		public Thread newThread(Runnable r) 
		{
				int newThreadID = 0;
				//Lock on a fixed monitor; the counter object itself is replaced on each increment
				synchronized( SharedThreadPoolExecutor.class )
				{	
						// Thread numbers start at 0 and are unique across all executor instances.
						newThreadID = s_NumCreatedThreads++;	
				}
				
				Thread newThread = new Thread( r, "PublishingService:HandlerPool-" + newThreadID );
	
				if( LOG.isDebugEnabled() ){
						LOG.debug( "Created Thread [" + newThread.getName() + "]");
				}
				
				return newThread;
		}
}
