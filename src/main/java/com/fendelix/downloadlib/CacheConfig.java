/*
 * Holds the settings the cache is built with. Only the user agent and the database directory have
 * setters; the other values keep their defaults here.
 */
package com.fendelix.downloadlib;

import java.util.Map;

/**
 * Settings of the cache: user agent, database directory and connection
 * timeouts.
 */
public class CacheConfig
{
	/**
	 * Null unless set.
	 */
	private String userAgent = null;

	/**
	 * Directory of the cache database; null means no disk cache.
	 */
	private String databaseDirectory = null;

	/**
	 * Seconds an in-use connection may wait for the server.
	 */
	private int defaultTimeout = 30;

	/**
	 * Seconds after which an idle connection is closed.
	 */
	private int dropIdleConnectionsAfter = 30;

	/**
	 * Host name to the value sent in its Host header instead; may be null.
	 */
	private Map<String, String> replaceHostName = null;

	/**
	 * Only read through isBase64RequestHack; no setter changes it here.
	 */
	private boolean base64RequestHack = false;

	public CacheConfig()
	{
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getDatabaseDirectory()
	{
		return databaseDirectory;
	}

	public void setDatabaseDirectory(String databaseDirectory)
	{
		this.databaseDirectory = databaseDirectory;
	}

	public int getDefaultTimeout()
	{
		return defaultTimeout;
	}

	public int getDropIdleConnectionsAfter()
	{
		return dropIdleConnectionsAfter;
	}

	public Map<String, String> getReplaceHostName()
	{
		return replaceHostName;
	}

	public boolean isBase64RequestHack()
	{
		return base64RequestHack;
	}
}
