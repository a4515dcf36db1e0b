/*
 * A LinkedHashMap kept in access order that evicts its eldest entry after any put that takes it
 * over the limit.
 */
package com.fendelix.streams.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxEntries entries and drops the least recently used one when a new
 * one comes in. Unlike android's LruCache it allows null values and has containsKey.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LRUCache(int maxEntries)
	{
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		// Example with maxEntries 2: put a, put b, get a, put c drops b; with 0, every put is
		// evicted at once.
		return size() > maxEntries;
	}
}
