/*
 * Records reading, bookmarking and browser-open events as small JSON objects and passes them to
 * ServiceHelperBiasing.addEvent with the item id. Only streams that are tags or merged streams
 * record anything. Every event carries a timestamp in whole seconds.
 */
package com.fendelix.streams.service;

import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * These APIs are for capturing biasing objects such as bookmarked articles and
 * views. 
 * 
 * When these APIs are called it is assumed that the user wants to have a specific 
 * behavior to be recorded.
 * 
 *
 */
public class ServiceApiBiasing
{
	public static void articleRead(ServiceApi serviceApi, Stream stream, StreamItem streamItem, long duration, boolean didScroll, boolean didClick)
	{
		// Other stream kinds, and a null stream, record nothing.
		if (stream != null && (stream.isTag() || stream.isMerged()))
		{
			try
			{
				JSONObject event = new JSONObject();
				// Negative durations are stored as 0, for example -200 becomes 0.
				event.put("duration", Math.max(0, duration));
				event.put("scrolled", didScroll);
				event.put("clicked", didClick);
				// Epoch seconds, not milliseconds.
				event.put("timestamp", System.currentTimeMillis() / 1000);
								
				// If building the JSON throws, the catch below drops the event without reporting
				// it.
				ServiceHelperBiasing.addEvent(serviceApi, stream, streamItem.id, event);
			}
			catch (JSONException e)
			{
				
			}
		}
	}
	
	public static void articleBookmarked(ServiceApi serviceApi, Stream stream, StreamItem streamItem)
	{
		if (stream != null && (stream.isTag() || stream.isMerged()))
		{
			try
			{
				JSONObject event = new JSONObject();
				event.put("bookmarked", true);
				event.put("timestamp", System.currentTimeMillis() / 1000);
				
				ServiceHelperBiasing.addEvent(serviceApi, stream, streamItem.id, event);
			}
			catch (JSONException e)
			{
				
			}
		}
	}
	
	public static void articleOpenedInBrowser(ServiceApi serviceApi, Stream stream, StreamItem streamItem)
	{
		if (stream != null && (stream.isTag() || stream.isMerged()))
		{
			try
			{
				JSONObject event = new JSONObject();
				event.put("viewed_website", true);
				event.put("timestamp", System.currentTimeMillis() / 1000);
				
				ServiceHelperBiasing.addEvent(serviceApi, stream, streamItem.id, event);
			}
			catch (JSONException e)
			{
				
			}
		}
	}
}
