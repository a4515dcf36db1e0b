/*
 * Holds resource items that are waiting to be written to the cache database, keyed by the cache
 * ident of their original url. A newer item for the same url replaces the older one. Items come
 * out oldest first for saving. A running byte total, kept in step with the map, decides together
 * with the item count when the buffer must be written out. All methods synchronise on the buffer.
 */
package com.fendelix.downloadlib;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Write-behind buffer of resource items waiting to be saved in the cache
 * database. Items are keyed by the cache ident of their original url, so
 * requests can be served from the buffer before the items are written.
 * Used by the downloader threads and the service thread at the same time.
 */
public class CacheBuffer
{
	/**
	 * Above this many items or bytes the buffer is written out even while
	 * saving is delayed.
	 */
	private static final int CRITICAL_ITEMS = 50;
	/**
	 * 1024 * 1024 = 1048576 bytes.
	 */
	private static final long CRITICAL_BYTES = 1024 * 1024;

	/**
	 * Insertion order makes values() yield the oldest entry first.
	 */
	private final Map<String, ResourceItem> saveBuffer = new LinkedHashMap<String, ResourceItem>();
	/**
	 * Sum of getContentSize() of the items in saveBuffer; each method that changes the map adjusts
	 * it.
	 */
	private long bufferedBytes = 0;

	public synchronized void addToSaveBuffer(ResourceItem resitem)
	{
		if (resitem.getOriginalUrl() == null)
		{
			// An item without an original url has no key and is dropped silently.
			return;
		}
		// Removing before the put moves a replaced item to the end of the order; a plain put would
		// keep the old position. The old item's size is taken off the total.
		ResourceItem old = saveBuffer.remove(resitem.getOriginalUrl().getCacheIdent());
		if (old != null)
		{
			bufferedBytes -= old.getContentSize();
		}
		saveBuffer.put(resitem.getOriginalUrl().getCacheIdent(), resitem);
		bufferedBytes += resitem.getContentSize();
	}

	/**
	 * @return the buffered item for the url, or {@code null}
	 */
	public synchronized ResourceItem getFromSaveBuffer(CacheURL url)
	{
		return saveBuffer.get(url.getCacheIdent());
	}

	/**
	 * Removes and returns the oldest buffered item, or {@code null} if the
	 * buffer is empty.
	 */
	public synchronized ResourceItem getAnythingFromSaveBufferAndRemove()
	{
		Iterator<ResourceItem> itr = saveBuffer.values().iterator();
		if (!itr.hasNext())
		{
			return null;
		}
		ResourceItem resitem = itr.next();
		// The iterator's remove deletes the entry from the map itself.
		itr.remove();
		bufferedBytes -= resitem.getContentSize();
		return resitem;
	}

	public synchronized void clearSaveBuffer()
	{
		saveBuffer.clear();
		bufferedBytes = 0;
	}

	public synchronized boolean isSaveBufferEmpty()
	{
		return saveBuffer.isEmpty();
	}

	/**
	 * @return true if so many items or bytes are waiting that they should be
	 *         saved now
	 */
	public synchronized boolean isSaveBufferCritical()
	{
		// Strictly greater: 50 items are not critical, 51 are; the same holds at exactly 1048576
		// bytes.
		return saveBuffer.size() > CRITICAL_ITEMS || bufferedBytes > CRITICAL_BYTES;
	}
}
