package com.fendelix.streams.caches;

import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.dao.DAO;
import com.fendelix.streams.dao.ItemDAO;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.widgets.StreamView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Caches item lists and full items per visible StreamView. Both maps use weak keys, so a view's
 * entries go once the view itself is garbage-collected.
 */
public class StreamItemCache {
	private static WeakHashMap<StreamView, HashMap<Long, StreamItem>> previewFullStreamItems = new WeakHashMap<StreamView, HashMap<Long, StreamItem>>();
	
	private static WeakHashMap<StreamView, StreamItems> streamItemsCache = new WeakHashMap<StreamView, StreamItems>();
	private StreamsApplication app;

	public StreamItemCache(StreamsApplication app) {
		this.app = app;
	}
	
	/**
	 * This must be the only place when the stream items to cache are set.
	 */
	public void put(String streamType, long streamId, StreamItems streamItems) {
		// This only replaces the value of a view already registered through
		// registerVisibleStreamView. Items for a stream with no registered view are dropped. If
		// several views show the same stream, only the first one found is updated.
		synchronized (streamItemsCache) {
			//only cache streams which are currently visible!
			StreamView streamView = null;
			Iterator<StreamView> itr = streamItemsCache.keySet().iterator();
			while(itr.hasNext()) {
				StreamView testStreamView = itr.next();
				// A stream is matched by both id and type, so equal ids of different types stay
				// apart.
				if (testStreamView.getStream().id == streamId && testStreamView.getStream().type.equals(streamType)) {
					streamView = testStreamView;
					break;
				}
			}
			
			if (streamView != null) {
				streamItemsCache.put(streamView, streamItems);		
			}
		}
	}
	
	/**
	 * Returns null both when no view is registered for the stream and when one is registered but
	 * nothing has been put yet.
	 */
	public static synchronized StreamItems get(String streamType, long streamId) {
		return getStreamItemsFromCache(streamType, streamId);
	}
	
	public static synchronized StreamItems get(Stream stream) {
		return get(stream.type, stream.id);
	}	

	
	// delete all cached items for a single stream
	public static void remove(String streamId) {
		synchronized (streamItemsCache) {
			// Removing through the iterator avoids a ConcurrentModificationException. Every view
			// of the stream is dropped, but the preview map is left as it is.
			Iterator<StreamView> itr = streamItemsCache.keySet().iterator();
			while(itr.hasNext()) {
				StreamView streamView = itr.next();
				if (streamView.getStream().getIdentifier().equals(streamId)) {
					itr.remove();
				}
			}
		}
	}	
	

	public static void remove(String streamType, long streamId) {
		remove(Stream.getIdentifier(streamType,streamId));
	}
	
	public static void remove(Stream stream) {
		remove(stream.type, stream.id);
	}	
	
	public static synchronized void cleanup() {
	}
	
	public synchronized boolean writeNewItemsToDisk(String streamType, long streamId, StreamItems items, List<StreamItem> writeItems, DAO dao) {
		// The memory cache is updated before the disk work, whatever the disk outcome. This method
		// always returns true.
		this.put(streamType, streamId, items);

		boolean isBookmarks = false;
		
		ItemDAO itemDao;
		if (Stream.isBookmarks(streamType)) {
			itemDao = dao.bookmarkDAO;
			isBookmarks = true;
		} else {
			itemDao = dao.getItemDAO();
		}
		
		// If the app no longer has the stream, its rows are deleted (bookmarks excepted) and the
		// new items are kept in memory for preview only.
		if (!app.hasStream(Stream.getIdentifier(streamType, streamId))) {
			// stream is gone => clean it up (bookmarks stream is never cleaned up)
			if (!isBookmarks)
				itemDao.delAllItems(streamType, streamId);
			writeItemsToMemoryForPreview(streamType, streamId, writeItems);
		} else {
			if (items != null && items.size() != 0) {
				if (isBookmarks) {
					// special case: bookmarks are all in one stream
					itemDao.writeItems(null, 0, items, writeItems);
				} else {
					itemDao.writeItems(streamType, streamId, items, writeItems);
				}
			} else {
				if (isBookmarks)
					itemDao.delAllItems(null, 0);  // bookmarks are saved as null,0
				else
					itemDao.delAllItems(streamType, streamId);
			}
		}
		return true;
	}
	
	public synchronized boolean deleteAllItemsFromDisk(String streamType, long streamId, DAO dao) {
		// Null items take the delete branch of writeNewItemsToDisk. The preview write ignores
		// null.
		return writeNewItemsToDisk(streamType, streamId, null, null, dao);
	}
	
	
	public static void registerVisibleStreamView(String streamId, StreamView streamView) {
		// Re-registering a view discards its earlier preview items and item list.
		synchronized (previewFullStreamItems) {
			previewFullStreamItems.put(streamView, new HashMap<Long, StreamItem>());
		}
		synchronized (streamItemsCache) {
			streamItemsCache.put(streamView, null);
		}
	}
	
	public void writeItemsToMemoryForPreview(String streamType, long streamId, List<StreamItem> writeItems) {
		if (writeItems != null && writeItems.size() != 0) {
			HashMap<Long, StreamItem> cache = getFullItemCacheForPreview(streamType, streamId);
			synchronized (streamItemsCache) {
				// only cache items for previously registered stream views
				if (cache != null) {
					for (StreamItem item : writeItems) {
						cache.put(item.id, item);
					}
				}
			}
		}
	}

	//retrieves all full items from the cache (if they are cached)
	//will only return the items if a stream view is registered for the 
	//specified stream.
	public static HashMap<Long,StreamItem> getFullItemCacheForPreview(String streamType, long streamId) {
		if (previewFullStreamItems != null) {
			synchronized (previewFullStreamItems) {
				Iterator<Map.Entry<StreamView, HashMap<Long, StreamItem>>> itr = previewFullStreamItems.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<StreamView, HashMap<Long, StreamItem>> e = itr.next();
					if (e.getKey().getStream().id == streamId && e.getKey().getStream().type.equals(streamType)) {
						return e.getValue();
					}
				}
			}
		}
		return null;
	}
	
	// NB - returns full item (not preview) only
	public static StreamItem getFullItemFromCacheForPreview(String streamType, long streamId, long itemId) {
		HashMap<Long,StreamItem> cache = getFullItemCacheForPreview(streamType, streamId);
		if (cache != null) {
			return cache.get(itemId);
		}
		return null;
	}

	public static StreamItems getStreamItemsFromCache(String streamType, long streamId) {
		// check if there are items already in the cache
		synchronized (streamItemsCache) {
			Iterator<StreamView> itr = streamItemsCache.keySet().iterator();
			while(itr.hasNext()) {
				StreamView streamView = itr.next();
				if (streamView.getStream().id == streamId && streamView.getStream().type.equals(streamType)) {
					return streamItemsCache.get(streamView);
				}
			}			
		}
		
		return null;
	}
	
	/**
	 * attempt to retrieve an item from the cache. First check the 
	 * previewFullStreamItems cache (in case that's what the caller is looking for)
	 * to see if the item is cached as a full stream item.
	 * Then check the streamItemsCache.
	 */
	public static synchronized StreamItem getStreamItem(String streamType, long streamId, long itemId, boolean loadFullItem) {
		// The full item is preferred only when asked for. Otherwise, or on a miss, the item comes
		// from the cached list.
		if (loadFullItem) {
			StreamItem item = getFullItemFromCacheForPreview(streamType, streamId, itemId);
			if (item != null)
				return item;
		}
		
		StreamItems items = getStreamItemsFromCache(streamType, streamId);
		StreamItem item;
		if (items != null) {
			item = items.get(itemId);
		} else {
			item = null;
		}
		
		return item;
	}

	public static synchronized List<String> searchForItemInStreams(long itemId) {
		// Stays null, not an empty list, when no cached stream holds the item.
		List<String> streamIds = null;
		synchronized (streamItemsCache) {
			
			Collection<StreamItems> allStreamItems = streamItemsCache.values();
			for (StreamItems items: allStreamItems) {
				if (items != null && items.contains(itemId)) {
					if (streamIds == null) {
						streamIds = new LinkedList<String>();
					}
					
					String streamIdent = Stream.getIdentifier(items.streamType, items.streamId); 
					// Two views of one stream would otherwise add its identifier twice.
					if (!streamIds.contains(streamIdent)) {
						streamIds.add(streamIdent);
					}
				}
			}
		}
		return streamIds;
	}	
	
}
