package com.torvevia.publisher.processing.threadpool;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Makes offer() wait for a consumer, so the executor blocks the caller instead of rejecting when
 * every pool thread is busy.
 */
public class BlockingSynchronousQueue<T> extends SynchronousQueue<T>
{
		public BlockingSynchronousQueue(boolean fair) {
				super( fair );
		}

		@Override
		public boolean offer(T t) {
				try {
						while( offer(t, Long.MAX_VALUE, TimeUnit.SECONDS) == false ){
								//Retry until an object can be handed over directly to another
								//thread or we are interrupted
						}
						return true;
				} catch (InterruptedException e) {
						// Restore the interrupt flag; returning false lets the executor treat the
						// task as rejected.
						Thread.currentThread().interrupt();
						return false;
				}
		}
}
