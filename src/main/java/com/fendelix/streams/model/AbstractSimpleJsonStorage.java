/*
 * Wraps a JSONObject that subclasses create and turns org.json's exceptions into defaults. Reads
 * return null or 0 when the key is absent or json is null. Writes go straight into the shared
 * object that toString serialises.
 */
package com.fendelix.streams.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of small objects stored as a JSON object. A missing key reads as
 * null or 0, setting null removes the key.
 */
public abstract class AbstractSimpleJsonStorage
{
	protected JSONObject json;

	public JSONObject getJson()
	{
		return json;
	}

	public String getString(String key)
	{
		String result = null;
		if (json != null)
		{
			try
			{
				result = json.getString(key);
			}
			catch (JSONException e)
			{
				// if key does not exist return null
			}
		}
		return result;
	}

	public long getLong(String key)
	{
		long result = 0;
		if (json != null)
		{
			try
			{
				result = json.getLong(key);
			}
			catch (JSONException e)
			{
				// if key does not exist return 0
			}
		}
		return result;
	}

	public void set(String key, String value)
	{
		try
		{
			// Removing the key on null makes a null value and an absent key read the same, since
			// getString returns null for both.
			if (value == null)
			{
				json.remove(key);
			}
			else
			{
				json.put(key, value);
			}
		}
		catch (JSONException e)
		{
		}
	}

	public void set(String key, long value)
	{
		try
		{
			json.put(key, value);
		}
		catch (JSONException e)
		{
		}
	}

	@Override
	public String toString()
	{
		return json.toString();
	}
}
