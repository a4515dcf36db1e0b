// Stand-in for the old Google Analytics SDK for Android (GoogleAnalyticsTracker), which no
// registry serves. Only the members this app calls. Nothing goes over the network: the tracker
// keeps every hit it receives, and tests read them with getRecordedHits().
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static GoogleAnalyticsTracker instance;

	private final List<String> hits = new ArrayList<String>();
	private String accountId;

	private GoogleAnalyticsTracker()
	{
	}

	public static synchronized GoogleAnalyticsTracker getInstance()
	{
		if (instance == null)
		{
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/**
	 * No hit leaves the device, so there is no address to hide.
	 */
	public void setAnonymizeIp(boolean anonymizeIp)
	{
	}

	/**
	 * Recorded as "session <accountId>".
	 */
	public synchronized void startNewSession(String accountId, Context context)
	{
		// The context is ignored; the real tracker uses it to store hits on the device until they
		// are dispatched.
		this.accountId = accountId;
		hits.add("session " + accountId);
	}

	/**
	 * Nothing is sent; recorded as "dispatch". True once a session has been started.
	 */
	public synchronized boolean dispatch()
	{
		hits.add("dispatch");
		return accountId != null;
	}

	/**
	 * Recorded as "pageview <page>".
	 */
	public synchronized void trackPageView(String page)
	{
		hits.add("pageview " + page);
	}

	/**
	 * Recorded as "event <category>/<action>/<label>/<value>".
	 */
	public synchronized void trackEvent(String category, String action, String label, int value)
	{
		hits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * The hits received so far, oldest first.
	 */
	public synchronized List<String> getRecordedHits()
	{
		return new ArrayList<String>(hits);
	}
}
