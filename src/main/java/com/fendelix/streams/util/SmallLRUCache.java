/*
 * Keeps up to maxSize values in one linked list ordered by insertion, oldest first, and finds
 * entries by linear scan. Values are taken out rather than read: remove and removeOldest both
 * unlink the entry, so a caller that wants it cached again must put it back, which makes it the
 * newest. put evicts from the head only after appending, so with maxSize of at least 1 the new
 * entry is never the one dropped.
 */
package com.fendelix.streams.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A small LRU cache whose entries are filed under a key and an int type (e.g. the card size),
 * so that an entry of the right type can be taken out either by key or, as the oldest of its
 * type, for reuse. When full, putting a new entry drops the oldest one of any type.
 */
public class SmallLRUCache<K, V>
{
	private static class Entry<K, V>
	{
		K key;
		int type;
		V value;

		Entry(K key, int type, V value)
		{
			this.key = key;
			this.type = type;
			this.value = value;
		}
	}

	/** Oldest first. */
	private final LinkedList<Entry<K, V>> entries = new LinkedList<Entry<K, V>>();
	private final int maxSize;

	public SmallLRUCache(int maxSize)
	{
		this.maxSize = maxSize;
	}

	/**
	 * Adds an entry as the newest. An entry with the same key and type is replaced; a null key
	 * never matches another entry.
	 */
	public void put(K key, int type, V value)
	{
		// Removing a same key-and-type entry first keeps at most one entry per pair, and the new
		// value lands at the newest end.
		if (key != null)
			take(key, type);
		entries.addLast(new Entry<K, V>(key, type, value));
		// Example with maxSize 3 holding A, B, C: putting D gives A, B, C, D, then A, the oldest
		// of any type, is dropped.
		if (entries.size() > maxSize)
			entries.removeFirst();
	}

	/**
	 * Removes and returns the entry filed under this key and type, or null.
	 */
	public V remove(K key, int type)
	{
		return key == null ? null : take(key, type);
	}

	/**
	 * Removes and returns the oldest entry of this type, or null.
	 */
	public V removeOldest(int type)
	{
		Iterator<Entry<K, V>> it = entries.iterator();
		while (it.hasNext())
		{
			Entry<K, V> e = it.next();
			// Scanning from the head finds the least recently put entry of this type whatever its
			// key; entries put with a null key can only come out this way.
			if (e.type == type)
			{
				it.remove();
				return e.value;
			}
		}
		return null;
	}

	private V take(K key, int type)
	{
		Iterator<Entry<K, V>> it = entries.iterator();
		while (it.hasNext())
		{
			Entry<K, V> e = it.next();
			// equals is called on the argument, never on a stored key, so stored null keys are
			// passed over instead of failing.
			if (e.type == type && key.equals(e.key))
			{
				it.remove();
				return e.value;
			}
		}
		return null;
	}

	public void clear()
	{
		entries.clear();
	}

	public boolean isFull()
	{
		// True when the next put of a new key-and-type pair would evict an entry.
		return entries.size() >= maxSize;
	}

	/**
	 * Number of entries held.
	 */
	public int count()
	{
		return entries.size();
	}

	/**
	 * Number of entries held; the same as count().
	 */
	public int size()
	{
		return entries.size();
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
