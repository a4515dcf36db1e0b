/*
 * Turns stream-item requests from the UI into ServiceAction messages posted through ServiceApi,
 * each carrying an action code, an optional reply Message and an argument array. Some calls answer
 * straight from StreamItemCache, and others attach a DataRequest so the service downloads first.
 * Fields such as priority, serviceThread and startTimestamp decide when and where each action
 * runs. Single and bulk item downloads both funnel through downloadItems, and the two tile-ad
 * helpers share one request setup that differs only in where the URL comes from and in the final
 * boolean argument.
 */
package com.fendelix.streams.service;

import android.os.Message;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.Downloader;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceApiStreamItem {

	/**
	 * On a cache hit the cached items go to the reply target at once and null is returned, so
	 * callers get no action to track or cancel; on a miss the action is queued and returned.
	 */
	public static ServiceAction getItems(ServiceApi api, Message returnMessage,
		        Stream stream, boolean priority)
	{
		StreamItems ret = StreamItemCache.get(stream);
		ServiceAction sa = null;
		if (ret != null) {
			returnMessage.obj = ret;
			returnMessage.sendToTarget();
		}
		else {
			sa = new ServiceAction(ServiceAction.ACTION_GET_STREAM_ITEMS, returnMessage,
				        new Object[]{ stream });
			if (priority) sa.priority = ServiceAction.PRIORITY_HIGH;
			api.postToService(sa);
		}
		return sa;
	}

	public static void getFullItem(ServiceApi api, final Message returnMessage,
		        final Stream s, final long itemId, boolean priority)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_GET_FULL_STREAM_ITEM,
		        returnMessage, new Object[]{ s, itemId });
		// Priority reads run on the "disk" service thread straight away; non-priority reads stay
		// on the default thread and start no earlier than 100 ms after posting.
		if (priority) {
			sa.priority = ServiceAction.PRIORITY_HIGH;
			sa.serviceThread = "disk";
		} else sa.startTimestamp = System.currentTimeMillis() + 100L;
		
		api.postToService(sa);
	}
	
	public static ServiceAction getDataForDetailsActivity(ServiceApi api,
		        final Message returnMessage, final StreamItem streamItem,
		        final Stream stream, boolean priority)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_GET_DATA_FOR_DETAILS_ACTIVITY, returnMessage,
			        new Object[]{ streamItem, stream });
		// Always routed to the "cpu" thread; the priority flag raises it to PRIORITY_UI rather
		// than the PRIORITY_HIGH used by the other lookups in this class.
		sa.serviceThread = "cpu";
		if (priority) sa.priority = ServiceAction.PRIORITY_UI;
		api.postToService(sa);
		return sa;
	}

	/**
	 * Posts download requests for the given item ids, at most 20 ids per request.
	 */
	public static void downloadManyItems(ServiceApi api, String streamId, List<Long> ids, boolean sendUpdateStreamEvent) {
		// newIds is replaced rather than cleared after each batch because downloadItems stores the
		// list reference inside the posted action's argument array, and clearing it would empty
		// batches already queued.
		List<Long> newIds = new ArrayList<Long>(20);
		// Locking on the caller's list holds off other code that synchronizes on it while the list
		// is walked, and null ids are skipped. For example, 45 non-null ids post batches of 20 and
		// 20 inside the loop, then 5 after it, none with a reply message.
		synchronized (ids) {
			//Divide into download requests of at most 20 item ids each
			for (int i=0; i < ids.size(); i++) {
				Long id = ids.get(i);
				if (id != null) {
					newIds.add(id);
					if (newIds.size() >= 20) {
						downloadItems(api, null, streamId, newIds, sendUpdateStreamEvent);
						newIds = new ArrayList<Long>(20);
					}
				}
			}
		}
		// Posts the last partial batch; an empty or all-null list posts nothing at all.
		if (newIds.size() >= 1) {
			downloadItems(api, null, streamId, newIds, sendUpdateStreamEvent);
		}
	}

	public static void downloadItem(ServiceApi api, final Message returnMessage, 
			final String streamId, final long itemId, boolean sendUpdateStreamEvent) 
	{
		List<Long> ids = new ArrayList<Long>(1);
		ids.add(itemId);
		downloadItems(api, returnMessage, streamId, ids, sendUpdateStreamEvent);
	}
	
	public static void downloadItems(ServiceApi api, final Message returnMessage, 
		        final String streamId, final List<Long> streamItemIds, boolean sendUpdateStreamEvent)
	{
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_DOWNLOAD_ITEMS,
		        returnMessage, new Object[]{ streamId, streamItemIds, sendUpdateStreamEvent } );
		// One URL covers every id in the list, and LOAD_NO_CACHE forces a fresh fetch each time.
		String url = URLBuilder.downloadArticles(streamItemIds);

		DataRequest request = new DataRequest(url);
		request.setLoadMode(DataRequest.LOAD_NO_CACHE);
		sa.setDownloaderRequest(request);
		api.postToService(sa);
	}

	public static void markItemRead(AbstractBaseActivity activity, Stream s,
		        StreamItem item, int delayTimeMs, long timeSpendReading, 
		        boolean scrolled, String readOrigin)
	{
		// The item is flagged read locally before the action is queued, so any UI holding the same
		// object sees the change at once even when the action is delayed.
		item.read = true;
		ServiceAction sa = new ServiceAction(ServiceAction.ACTION_MARK_ITEM_READ,
		                        null, new Object[]{ s, item,
				                        Long.valueOf(timeSpendReading), Boolean.valueOf(scrolled),
				                        readOrigin });
		// A positive delay defers only the service action; the read event below still fires
		// immediately.
		if (delayTimeMs > 0) sa.startTimestamp = System.currentTimeMillis() + delayTimeMs;

		// Bookmarks streams pass their own identifier with the event, and every other stream
		// passes null.
		StreamsApplication.fireStreamCallbacks(StreamsApplication.EVENT_ITEM_READ,
		                                          (s.isBookmarks() ? s.getIdentifier()
		                                                   : (String) null),
		                                          new Object[]{ Long.valueOf(item.id) });
		activity.getServiceApi().postToService(sa);
	}

	public static void setItemProperties(ServiceApi api, StreamItem item)
	{
		api.postToService(new ServiceAction(ServiceAction.ACTION_SET_ITEM_PROPERTIES,
		                        null, new Object[]{ item }));
	}
	
	
	public static void requestMediafedTileAdCardImage(ServiceApi serviceApi, StreamUpdater.StreamUpdate sud, StreamItem item) {
		// Image fetch for the ad card with no retries, redirects followed and the cache bypassed;
		// group, parallel limit and priority come from Downloader constants, and the trailing true
		// in the arguments marks the image request.
		DataRequest up = new DataRequest(item.getMainImageUrl());
		up.setMaxRetries(0);
		up.setFollowRedirects(true);
		up.setLoadMode(DataRequest.LOAD_NO_CACHE);
		up.setGroup(Downloader.CLASS_GET_MEDIAFED_TILE_AD);
		up.setMaxDownloadsInSameGroup(Downloader.PARALLEL_GET_MEDIAFED_TILE_AD);
		up.setPriority(Downloader.PRIORITY_GET_MEDIAFED_TILE_AD);
		ServiceAction sa2 = new ServiceAction(ServiceAction.ACTION_REQUEST_MEDIAFED_TILE_AD,
		                  null, new Object[]{sud, item, true});
		sa2.setDownloaderRequest(up);
		serviceApi.postToService(sa2);
	}
	
	/**
	 * Same request shape as the image version, but the URL comes from the item's
	 * advertTile.link_url, group, parallel limit and priority are literals, and the argument flag
	 * is false. Returns false without posting when either JSON key is missing.
	 */
	public static boolean requestMediafedTileAdArticle(ServiceApi serviceApi, StreamUpdater.StreamUpdate sud, StreamItem item) {
		try {
			JSONObject advertTile = item.getJSONObject("advertTile");
			String url = advertTile.getString("link_url");
			DataRequest up = new DataRequest(url);
			up.setMaxRetries(0);
			up.setFollowRedirects(true);
			up.setLoadMode(DataRequest.LOAD_NO_CACHE);
			up.setGroup(4);
			up.setMaxDownloadsInSameGroup(3);
			up.setPriority(400);
			ServiceAction sa2 = new ServiceAction(ServiceAction.ACTION_REQUEST_MEDIAFED_TILE_AD,
			                  null, new Object[]{sud, item, false});
			sa2.setDownloaderRequest(up);
			serviceApi.postToService(sa2);
			return true;
		} catch (JSONException e) { return false; }
	}
	
	public static void bookmarkItem(ServiceApi api, final Message returnMessage, StreamItem item)
	{
		// A null item is ignored and nothing is posted.
		if(item != null) {
			api.postToService(new ServiceAction(ServiceAction.ACTION_SAVE_ITEM, returnMessage,
			                        new Object[]{ item }));
		};
	}

	public static void bookmarkItem(ServiceApi api, StreamItem item)
	{
		// Variant with no reply message.
		bookmarkItem(api, null, item);
	}
	
	public static void unBookmarkItem(ServiceApi api, StreamItem item)
	{
		api.postToService(new ServiceAction(ServiceAction.ACTION_DELETE_SAVED_ITEM,
		                        null, new Object[]{ item }));
	}

}
