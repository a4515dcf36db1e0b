/*
 * Keeps string key-value pairs in an in-memory cache backed by the database and writes changes
 * back later. The setters and del update the cache and record the key in writeBuffer;
 * saveDataToDisk later writes or deletes each recorded key. get reads from the database when a key
 * is not in the cache. setApp must run before database access works; until then, reads of uncached
 * keys return null and flushes do nothing.
 */
package com.fendelix.streams.util;

import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.dao.DAO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueStore {
	
	private static StreamsApplication app = null;
	
	/**
	 * A null value marks a deleted key: get returns null for it without touching the database, and
	 * the flush deletes its row.
	 */
	private static Map<String, String> cache = new HashMap<String, String>(); 
	
	/**
	 * Keys changed since the last flush. Whenever both locks are held, writeBuffer is taken before
	 * cache, which keeps set, delStartsWith and saveDataToDisk from deadlocking each other.
	 */
	private static Set<String> writeBuffer = new HashSet<String>();
		
	public static void setApp(StreamsApplication application) {
		app = application; 
	}
	
	public static void set(String key, String value) {
		synchronized(writeBuffer) {
			synchronized(cache) {
				cache.put(key, value);
			}
			writeBuffer.add(key);
		}
	}
	
	public static void set(String key, long value) {
		set(key, "" + value);
	}

	public static void set(String key, JSONObject value) {
		set(key, value.toString());
	}

	public static void set(String key, JSONArray value) {
		set(key, value.toString());
	}
	
	public static void del(String key) {
		//deleting goes in cache as a null and then through in writer
		synchronized(cache) {
			cache.put(key, null);
		}
		synchronized(writeBuffer) {
			writeBuffer.add(key);
		}
	}
	
	public static void delStartsWith(String prefix) {
		synchronized(writeBuffer) {
			//make sure data is in db first
			saveDataToDisk(true);
			if (app != null && app.getDAO() != null) {
				app.getDAO().keyValueDAO.deleteEntriesWithPrefixFromDB(prefix);
			}
			//clear cache
			synchronized(cache) {
				// Clears every cached key, not only those with the prefix, so all later reads
				// reload from the database.
				cache.clear();
			}
		}
	}
	
	public static String get(String key) {
		synchronized (cache) {
			if (cache.containsKey(key)) {
				return cache.get(key);
			}
		}

		String v = null;
		if (app != null) {
			DAO dao = app.getDAO(true); 
			v = dao.keyValueDAO.getEntry(key);
			
			// Checks the cache again because a set or del may have run during the database read;
			// the newer cached value wins over the fetched one. A missing entry is cached as null
			// too.
			synchronized(cache) { //put back into cache for future
				if (cache.containsKey(key)) {
					v = cache.get(key);
				} else {
					cache.put(key, v);
				}
			}
		} 
		return v;
	}
	
	public static long getLong(String key, long defaultValue) {
		long v = defaultValue;
		String s = get(key);
		if (s != null) {
			try {
				// Text that does not parse as a number falls back to defaultValue.
				v = Long.parseLong(s);
			} catch (NumberFormatException ex) {
			}
		}
		return v;
	}

	public static JSONObject getJsonObject(String key) {
		String json = get(key);
		JSONObject v = null;
		if (json != null) {
			try {
				v = new JSONObject(json);
			} catch (JSONException ex) {
			}
		}
		return v;
	}

	public static JSONArray getJsonArray(String key) {
		String json = get(key);
		JSONArray v = null;
		if (json != null) {
			try {
				v = new JSONArray(json);
			} catch (JSONException ex) {
			}
		}
		return v;
	}
	
	public static void saveDataToDisk(boolean force) {
		if (app != null && app.getDAO() != null) {
			synchronized(writeBuffer) {
				if (writeBuffer.size() > 0) {
					Iterator<String> itr = writeBuffer.iterator();
					while (itr.hasNext()) {
						String key = itr.next();
						String value;
						synchronized(cache) {
							value = cache.get(key);
						}
						if (value == null) {
							app.getDAO().keyValueDAO.deleteEntryFromDB(key);
						} else {
							app.getDAO().keyValueDAO.addEntryToDB(key, value);
						}
						// Removing through the iterator drops the key from writeBuffer safely
						// while the loop runs.
						itr.remove();
					}
				}
			}
		}
	}
}
