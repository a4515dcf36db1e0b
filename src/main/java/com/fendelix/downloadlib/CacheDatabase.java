package com.fendelix.downloadlib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.StatFs;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * SQLite cache of downloaded resources in "cache.db" under the given path, keyed by the cache
 * ident of each item's original URL.
 */
public class CacheDatabase {

	private SQLiteDatabase db = null;

	private CacheDatabaseOpenHelper dbOpenHelper;

	private int problemcounter = 0;

	private String path;

	private int delcounter = 0;

	private static final String DB_NAME = "cache.db";

	private int db_location = 0;
	
	private static final int DB_LOCATION_INTERNAL = 1;
	
	private static final int DB_LOCATION_EXTERNAL = 2;
	
	private static final int DATABASE_VERSION = 6;

	/**
	 * Constructor
	 * 
	 * @param path Path to storage, could be external or internal
	 */
	public CacheDatabase(String path) {
		problemcounter = 0;
		// The path is joined directly with the file name, so it must end with a separator, e.g.
		// "/sdcard/app/" gives "/sdcard/app/cache.db".
		this.path = path;
	}

	/**
	 * Open a Database on external storage
	 * 
	 * @param recreate Recreate and delete the database if it already exists
	 */
	public void open(boolean recreate) {

		// Stays false when the existing file is missing, cannot be opened or has an older version,
		// which forces a rebuild below.
		boolean foundAndWorked = false;
		dbOpenHelper = new CacheDatabaseOpenHelper();
		
		if(!recreate) {
			foundAndWorked = true;
			
			try {
				db = SQLiteDatabase.openDatabase(path + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException se) {
				// db is created at first try
				foundAndWorked = false;
			}
		}
		
		if(foundAndWorked && (db != null)) {
			// A missing, non-numeric or lower stored version fails this check, so raising
			// DATABASE_VERSION discards every cached entry on the next open.
			foundAndWorked = checkIfDatabaseIsValid(DB_NAME, db);
		}

		if(!foundAndWorked) {
			
			// The old file is removed first because createTables uses plain "create table", which
			// fails on tables that already exist.
			try {
				// Delete complete Database, if it already exists
				new File(path + DB_NAME).delete();
				
				(new File(path)).mkdirs();

				db = SQLiteDatabase.openOrCreateDatabase(
					new File(path + DB_NAME),
					null
				);
				
				dbOpenHelper.createTables(db);
				setStatus(DB_NAME, "version", "" + DATABASE_VERSION);
			} catch (Exception e) {}
		}
		
		// Always external here, so clearIfWanted, which only acts on the internal location, leaves
		// the tables untouched after open.
		db_location = DB_LOCATION_EXTERNAL;

		clearIfWanted();
	}

	/**
	 * Also false when the status table cannot be read, since getStatus then returns null.
	 */
	private boolean checkIfDatabaseIsValid(String dbname, SQLiteDatabase db) {

		boolean result = false;
		String version = getStatus(DB_NAME, "version");

		try {
			if((version != null) && (Integer.parseInt(version) >= DATABASE_VERSION)) {
				result = true;
			}
		} catch (NumberFormatException nfe) {}
		
		return result;
	}

	/**
	 * Closes the Database
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Clears the Database if requested
	 * 
	 * @return true, if purged
	 */
	public boolean clearIfWanted() {
		if (((db_location == DB_LOCATION_INTERNAL) && (db != null))) {
			dbOpenHelper.recreateTables(db);

			return true;
		}

		return false;
	}

	/**
	 * Repairs the Database by closing and reopening it
	 * 
	 * @param real_repair unused
	 */
	public void repair(boolean real_repair) {
		
		// The reopen keeps the existing file unless it cannot be opened or fails the version
		// check.
		close();
		
		open(false);
	}

	/**
	 * Deletes an entry from the Database
	 * 
	 * @param ident Identification name of the request
	 */
	public void deleteBinaryItem(String ident) {
		try {
			// Matches the cache ident of the original URL, the value addBinaryItems stores. Disk
			// I/O errors reopen the database and other failures are ignored.
			SQLiteStatement del = db.compileStatement("delete from urlcache where original_url=?");
			del.bindString(1, ident);
			
			del.execute();
		} catch (SQLiteDiskIOException e) {
			repair(true);
		} catch (Exception e) {}
	}

	/**
	 * Deletes an entry from the Database
	 * 
	 * @param id Database ID
	 */
	public void deleteBinaryItem(int id) {
		try {
			SQLiteStatement del = db.compileStatement("delete from urlcache where _id=?");
			// The id is bound as text, and SQLite applies the integer affinity of _id to the
			// parameter, so the row still matches.
			del.bindString(1, "" + id);
			
			del.execute();
		} catch (SQLiteDiskIOException e) {
			repair(true);
		} catch (Exception e) {}
	}
	
	/**
	 * Inserts Binary Data into the Database
	 * 
	 * @param resitems Map of {@link ResourceItem} Items
	 * @return true, if sucessful
	 */
	public boolean addBinaryItems(Map<String, ResourceItem> resitems) {
		// All items go into one transaction. Nothing is written and false is returned when less
		// than 200 MB is free. An empty map commits nothing and returns true.
		long id;
		ContentValues initialValues;

		boolean result = false;

		if (!canSaveBinaries()) {
			return false;
		}

		try {
			db.beginTransaction();

			Collection<ResourceItem> c = resitems.values();
			Iterator<ResourceItem> itr = c.iterator();
			
			while (itr.hasNext()) {
				ResourceItem resitem = itr.next();
				initialValues = new ContentValues();

				initialValues.put("original_url", resitem.getOriginalUrl().getCacheIdent());
				initialValues.put("url", resitem.getUrl().getCacheIdent());
				initialValues.put("content", resitem.getContentBytes());
				initialValues.put("content_type", resitem.getContentType());
				// Seconds since the epoch, truncated to int.
				initialValues.put("timestamp_insert", (int) (System.currentTimeMillis() / 1000L));
				initialValues.put("timestamp_expire", resitem.getCacheExpireTimestamp());

				// original_url is unique, so replace deletes an older row with the same ident and
				// inserts a new one with a new _id.
				id = db.replace("urlcache", null, initialValues);

				if (id < 0) {
					db.endTransaction();
					return false;
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();
			
			problemcounter = 0;

			result = true;
		} catch (Exception e) {
			try {
				if (db.inTransaction()) {
					db.endTransaction();
				}
			} catch (Exception e2) {}
		}

		return result;
	}

	/**
	 * Inserts an item into the Database
	 * 
	 * @param resitem ResourceItem
	 * @return returns true if sucessful
	 */
	public boolean addBinaryItem(ResourceItem resitem) {
		HashMap<String, ResourceItem> tmp = new HashMap<String, ResourceItem>();
		// The key is never read, because addBinaryItems uses only the map's values.
		tmp.put("x", resitem);
		return addBinaryItems(tmp);
	}

	/**
	 * Stores multiple resource items in the Database
	 * 
	 * @param resitems Map of {@link ResourceItem} objects
	 * @return always true
	 */
	public boolean addAnyItems(Map<String, ResourceItem> resitems) {
		// The result is dropped, so this returns true even when nothing was stored.
		addBinaryItems(resitems);
		return true;
	}
	
	/**
	 * Stores a single {@link ResourceItem} in the Database
	 * 
	 * @param resitem
	 *            The single Item to store
	 * @return true, if successful
	 */
	public boolean addAnyItem(ResourceItem resitem) {
		return addBinaryItem(resitem);
	}

	/**
	 * Expires old binary-entries from the database
	 * 
	 * @return the number of entries deleted
	 */
	public int expireOldBinaries() {
		int num = 0;
		
		try {
			// Deletes rows whose expiry lies more than 14 days (1,209,600 seconds) in the past. An
			// entry that expired 3 days ago is kept.
			num = db.delete("urlcache", "timestamp_expire<?", new String[] {(int) (System.currentTimeMillis() / 1000L - (60 * 60 * 24 * 14)) + ""});
		} catch (Exception e) {}

		return num;
	}

	/**
	 * Deletes all binary-entries from the database
	 */
	public void deleteEverything() {
		// There is no error handling here, so SQLite exceptions reach the caller.
		db.delete("urlcache", null, null);
	}

	/**
	 * Loads multiple Entries from the Database
	 * 
	 * @param urls List of URL to load
	 *             
	 * @return A map containing all Database objects, null if not found
	 */
	public HashMap<String, ResourceItem> getBinaryItemsByUrl(List<CacheURL> urls) {
		// Returns null for an empty list, when nothing matches, or after an error. Otherwise every
		// requested ident is a key, with null for misses.
		Cursor c;
		ResourceItem resitem;

		if (urls.isEmpty()) {
			return null;
		}
		
		int count = urls.size();

		String[] urlarray = new String[count];
		HashMap<String, CacheURL> ident2url = new HashMap<String, CacheURL>();
		int i = 0;
		
		Iterator<CacheURL> itr = urls.iterator();
		while (itr.hasNext()) {
			CacheURL url = itr.next();

			String ident = url.getCacheIdent();
			urlarray[i++] = ident;
			ident2url.put(ident, url);
		}
		
		// One placeholder per URL, e.g. three URLs give "?, ?, ?".
		StringBuffer questionmarks = new StringBuffer("?");
		for(int j=1; j<count; j++) {
			questionmarks.append(", ?");
		}
		
		try {
			c = db.query("urlcache", new String[] {"_id", "original_url", "url", "content", "content_type", "timestamp_expire"}, "original_url in (" + questionmarks.toString() + ")", urlarray, null, null, null, null);

			if (c.getCount() == 0) {
				c.close();
				return null;
			}
			
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			
			HashMap<String, ResourceItem> map = new HashMap<String, ResourceItem>();
			
			do {
				String identOriginalUrl = c.getString(1);

				CacheURL originalUrl = ident2url.get(identOriginalUrl);
				if (originalUrl != null) {
					resitem = new ResourceItem();
					
					resitem.setOriginalUrl(originalUrl);
					
					resitem.setUrl(new CacheURL(c.getString(2)));
					
					resitem.setContent(c.getBlob(3));
					
					resitem.setContentType(c.getString(4));
					
					resitem.setCacheExpireTimestamp(c.getInt(5));

					map.put(identOriginalUrl, resitem);
				}
			} while (c.moveToNext());

			c.close();

			itr = urls.iterator();
			
			while(itr.hasNext()) {
				String url = itr.next().getCacheIdent();
				
				if (!map.containsKey(url)) {
					map.put(url, null);
				}
			}

			return map;
		} catch (SQLiteDiskIOException e) {
			repair(true);
		} catch (Exception e) {
			repair(false);
		}

		return null;
	}

	/**
	 * Loads a {@link ResourceItem} from Database
	 * 
	 * @param url
	 *            original URL
	 * @return a {@link ResourceItem} or null if not found
	 */
	public ResourceItem getBinaryItemByUrl(CacheURL url) {

		LinkedList<CacheURL> tmp = new LinkedList<CacheURL>();
		tmp.add(url);

		HashMap<String, ResourceItem> results = getBinaryItemsByUrl(tmp);

		return (results == null ? null : results.get(url.getCacheIdent()));
	}

	/**
	 * Set a status value
	 * 
	 * @param name The name of the value
	 * @param value The value to store
	 */
	private void setStatus(String dbName, String name, String value) {
		ContentValues initialValues;

		initialValues = new ContentValues();

		initialValues.put("name", name);
		initialValues.put("value", value);
		
		try {
			// name is the primary key, so an existing value is overwritten. Failures are ignored.
			db.replace("status", null, initialValues);
		} catch (Exception e) {}
	}

	/**
	 * Gets the status with a particular name from the Database
	 * 
	 * @param name The name of the status information
	 * @return The value for this status
	 */
	private String getStatus(String dbName, String name) {
		Cursor c;
		try {
			c = db.query("status", new String[] {"name", "value"}, "name = ?", new String[] {name}, null, null, null, "1");

			if (c.getCount() == 0) {
				c.close();
				return null;
			}
			
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			
			String content = c.getString(1);
			
			c.close();
			
			return content;
		} catch (SQLiteDiskIOException e) {
			repair(true);
		} catch (Exception e) {}

		return null;
	}

	/**
	 * Free space at the storage path in megabytes
	 */
	public long getAvailableMemory() {
		if (path == null) {
			return 0L;
		}
		
		StatFs stat = new StatFs(path);
		// Casting to long before multiplying keeps large cards from overflowing int: 4096-byte
		// blocks × 51,200 free blocks = 209,715,200 bytes = 200 MB. Integer division rounds down.
		return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1048576L;
	}
	
	/**
	 * Test whether the database can be read
	 * 
	 * @return true if able to read
	 */
	public boolean hasReadAccess() {
		return ((db != null));
	}
	
	/**
	 * Test whether the SD-Card is free to write
	 * 
	 * @return true if able to write
	 */
	public boolean hasWriteAccess() {
		// Needs at least 100 MB free. A null path counts as 0 MB.
		return (((db != null) && (getAvailableMemory() >= 100L)));
	}

	/**
	 * Check, if we actually can save binaries (images)
	 * 
	 * @return Returns true, if the SD-Card has a lot of free space
	 */
	public boolean canSaveBinaries() {
		return ((hasWriteAccess() && (getAvailableMemory() >= 200L)));
	}

	/**
	 * Tests whether the SQLite database is locked or not
	 * 
	 * @return true if locked
	 */
	public boolean isLocked() {
		// True when any thread holds the database lock, including the current one.
		return (((db != null) && (db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread())));
	}
}
