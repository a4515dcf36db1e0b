/*
 * Tracks progress across stream updates and account work for a progress display, counting work
 * done against the largest pending total seen since the last reset.
 */
package com.fendelix.streams.model;

public class NotificationBarStatus {
	public int initialTotal = 0;
	public int minRemaining = 0;
	public int updatingStreams = 0;
	public int userAccountsStuff = 0;
	private int maxPercentage = 0;
	public boolean show = false;
	public long hideTimestamp = 0;

	public void updateInitialTotal() {
		// Keeps the largest total seen, so the percentage base never shrinks while work drains.
		initialTotal = Math.max(initialTotal, updatingStreams + userAccountsStuff);
	}

	public int remaining() {
		return updatingStreams + userAccountsStuff;
	}

	/**
	 * Example: initialTotal 8 and 2 remaining gives a finished count of 6, and 6/8*100 = 75. The
	 * value never drops below an earlier result, and it is 0 when nothing is finished or
	 * initialTotal is 0.
	 */
	public int nicePercentage() {
		int percentage;
		float finished = initialTotal - remaining();
		if (finished > 0) {
			percentage = (int) (finished / initialTotal * 100);
			maxPercentage = Math.max(maxPercentage, percentage);

			percentage = maxPercentage;
		} else {
			percentage = 0;
		}
		return percentage;
	}

	/**
	 * Leaves updatingStreams and userAccountsStuff unchanged.
	 */
	public void reset() {
		initialTotal = 0;
		hideTimestamp = 0;
		minRemaining = 0;
		maxPercentage = 0;
		show = false;
	}
}
