/*
 * Buffers biasing events in one static list shared by all callers. addEvent tags an event, appends
 * it and nudges the service. getDataRequest later takes the whole list at once and turns it into a
 * single form POST. The list lives only in memory, so events not yet drained are lost when the
 * process ends.
 */
package com.fendelix.streams.service;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.model.Stream;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects biasing events in RAM until the service's upload pass picks them up. The service then
 * stores the request in the upload queue and sends it with the other uploads.
 */
public class ServiceHelperBiasing
{
	private static final List<JSONObject> events = new LinkedList<JSONObject>();

	/**
	 * Tags the event with the stream (and its biasing key, if it has one) and the article, queues
	 * it and asks the service to upload.
	 */
	public static void addEvent(ServiceApi serviceApi, Stream stream, long itemId, JSONObject event)
	{
		try
		{
			event.put("stream", stream.getFendelixIdentifier());
			if (stream.has(Stream.BIASING_KEY))
			{
				event.put("key", stream.get(Stream.BIASING_KEY));
			}
			event.put("articleId", itemId);
		}
		catch (JSONException e)
		{
			// If tagging fails, the event is dropped without being queued and without triggering
			// an upload.
			return;
		}

		synchronized (events)
		{
			events.add(event);
		}

		serviceApi.pleaseUploadDataFromUploadQueue();
	}

	/**
	 * Drains every queued event into one POST to the biasing URL, as the form field "events"
	 * holding a JSON array. Returns null when nothing is queued. The network flags do not hold
	 * events back: the service persists the request at once and delays mobile uploads itself.
	 */
	public static DataRequest getDataRequest(boolean onWifi, boolean force)
	{
		JSONArray array;
		synchronized (events)
		{
			if (events.isEmpty())
			{
				return null;
			}
			// Copying and clearing under the same lock means an event added concurrently lands
			// either in this request or in the next one, never in both or neither.
			array = new JSONArray(events);
			events.clear();
		}

		DataRequest request = new DataRequest(URLBuilder.biasingURL());
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		// The JSON text is URL-encoded so the whole array travels as the single value of the
		// events field.
		request.setPostData(("events=" + URLBuilder.encode(array.toString())).getBytes());
		return request;
	}
}
