/*
 * Counts background work by tokens rather than by calls. registerWake adds a token and runs check.
 * check prunes disabled or expired tokens, acquires or releases one non-counted partial wake lock,
 * and schedules itself on a daemon Timer for the earliest remaining deadline. initialize must run
 * before registering; otherwise tokens are tracked but no lock is taken. All shared static state
 * is guarded by the class lock.
 */
package com.fendelix.streams.service;

import android.content.Context;
import android.os.PowerManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the CPU awake for long background work, such as a full update. A partial wake lock is
 * held while at least one registered token is enabled and has not run out.
 */
public class WakeService
{
	private static PowerManager.WakeLock wakeLock = null;
	private static final List<WakeToken> tokens = new LinkedList<WakeToken>();
	private static Timer timer = null;
	private static TimerTask pendingCheck = null;

	/**
	 * A token expires when its soft deadline passes without updateSoftWake being called, and at
	 * the latest at its hard deadline. Both are given in seconds from now.
	 */
	public static class WakeToken
	{
		private final long hardDeadline;
		private long softDeadline;

		/**
		 * Setting this to false lets the wake run out at the next check.
		 */
		public boolean enabled = true;

		public WakeToken(int hard, int soft)
		{
			long now = System.currentTimeMillis();
			// Example: new WakeToken(360, 20) ends 20 s from now unless refreshed, and 360 s from
			// now at the latest.
			this.hardDeadline = now + hard * 1000L;
			this.softDeadline = now + soft * 1000L;
		}

		/**
		 * Moves the soft deadline to the given number of seconds from now (never back). The hard
		 * deadline still ends the token.
		 */
		public synchronized void updateSoftWake(int seconds)
		{
			// Example: with the soft deadline 30 s ahead, updateSoftWake(10) leaves it at 30 s; an
			// extension is only noticed at the next scheduled check.
			softDeadline = Math.max(softDeadline, System.currentTimeMillis() + seconds * 1000L);
		}

		synchronized long getDeadline()
		{
			return Math.min(softDeadline, hardDeadline);
		}
	}

	public static synchronized void initialize(Context context)
	{
		if (wakeLock == null)
		{
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fendelix:WakeService");
			// Without reference counting, a single release frees the lock however often acquire
			// ran, which matches check's held or not-held logic.
			wakeLock.setReferenceCounted(false);
		}
	}

	/**
	 * Registers the token (again) and takes the wake lock until it runs out.
	 */
	public static synchronized void registerWake(WakeToken token)
	{
		if (token == null || token.enabled == false)
		{
			return;
		}
		// Re-registering a live token only reruns check; it is never listed twice.
		if (tokens.contains(token) == false)
		{
			tokens.add(token);
		}
		check();
	}

	/**
	 * Drops disabled and expired tokens, then holds or releases the lock and schedules the next
	 * check for the earliest deadline left.
	 */
	private static synchronized void check()
	{
		long now = System.currentTimeMillis();
		long nextDeadline = Long.MAX_VALUE;
		// Walking backwards lets remove(i) run without shifting entries not yet visited.
		for (int i = tokens.size() - 1; i >= 0; i--)
		{
			WakeToken token = tokens.get(i);
			long deadline = token.getDeadline();
			if (token.enabled == false || deadline <= now)
			{
				tokens.remove(i);
			}
			else
			{
				nextDeadline = Math.min(nextDeadline, deadline);
			}
		}

		// Any earlier scheduled check is dropped, so at most one check is pending at a time.
		if (pendingCheck != null)
		{
			pendingCheck.cancel();
			pendingCheck = null;
		}

		if (tokens.isEmpty())
		{
			if (wakeLock != null && wakeLock.isHeld())
			{
				wakeLock.release();
			}
		}
		else
		{
			if (wakeLock != null && wakeLock.isHeld() == false)
			{
				wakeLock.acquire();
			}
			if (timer == null)
			{
				timer = new Timer("WakeService", true);
			}
			pendingCheck = new TimerTask()
			{
				@Override
				public void run()
				{
					check();
				}
			};
			// The 50 ms margin lets the next run see deadline <= now and remove the token instead
			// of rescheduling it for 0 ms; a deadline 20000 ms away gives a delay of 20050 ms.
			timer.schedule(pendingCheck, nextDeadline - now + 50);
		}
	}
}
