/*
 * Runs commands on thread pools created lazily per id: execute looks up or builds the pool for an
 * id under the map lock, then hands the command over outside the lock. Every pool has three
 * threads fed by an unbounded queue. Its threads drop to background priority before running
 * anything and may end when idle. StreamsRunnable is the base for commands that need a Looper on
 * the reused pool thread.
 */
package com.fendelix.streams.service;

import android.os.Looper;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Worker pools of the service, keyed by an int pool id. Each pool runs its commands on a few
 * low-priority background threads; idle threads end after 30 seconds.
 */
public class ServiceExecutors
{
	private static final int THREADS_PER_POOL = 3;

	private final Map<Integer, ThreadPoolExecutor> pools = new HashMap<Integer, ThreadPoolExecutor>();

	/**
	 * Base class for commands that need a Looper on their pool thread, for example provider code
	 * that creates Handlers. Call prepare() at the start of run().
	 */
	public static abstract class StreamsRunnable implements Runnable
	{
		/**
		 * Gives the (reused) pool thread a Looper if it has none yet.
		 */
		protected void prepare()
		{
			// Looper.prepare throws if the thread already has a Looper, and pool threads carry
			// theirs from one command to the next, so the check is needed.
			if (Looper.myLooper() == null)
			{
				Looper.prepare();
			}
		}
	}

	/**
	 * Queues the command in the pool with the given id. The pool is created on first use.
	 */
	public void execute(int poolId, Runnable command)
	{
		ThreadPoolExecutor pool;
		// The lock covers only lookup and creation, so two callers with a new id cannot build two
		// pools for it.
		synchronized (pools)
		{
			pool = pools.get(poolId);
			if (pool == null)
			{
				// With an unbounded queue the pool never grows past its core size, so extra
				// commands wait in the queue rather than starting new threads.
				pool = new ThreadPoolExecutor(THREADS_PER_POOL, THREADS_PER_POOL, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
				{
					public Thread newThread(final Runnable r)
					{
						Thread thread = new Thread(new Runnable()
						{
							public void run()
							{
								// The priority is set inside the new thread because
								// setThreadPriority applies to the calling thread.
								Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
								r.run();
							}
						}, "ServiceExecutor");
						thread.setDaemon(true);
						return thread;
					}
				});
				// Without this, core threads would never time out and each pool would keep its
				// three threads for good.
				pool.allowCoreThreadTimeOut(true);
				pools.put(poolId, pool);
			}
		}
		pool.execute(command);
	}
}
