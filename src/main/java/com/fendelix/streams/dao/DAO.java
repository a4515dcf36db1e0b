/*
 * Opens and holds every database the app uses and exposes one DAO per store. The internal
 * streams.db is opened in the constructor through an SQLiteOpenHelper and backs StreamDAO and
 * WidgetDAO. Bookmarks, read items, upload queue and key-value data live in separate files under
 * the external database path. Each of those stores is paired with an ExternalDatabaseHelper that
 * opens its file and installs it with setDatabase. The item DAO is created lazily by getItemDAO.
 * External DAOs start without a database, so callers run openDatabasesIfNecessary or getItemDAO
 * and can test areAllDatabasesAvailable.
 */
package com.fendelix.streams.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.fendelix.streams.Settings;

import java.io.File;

public class DAO {
	
	private Context context;
	private DatabaseHelper dbHelper;
	private ExternalDatabaseHelper externalItemDbHelper;
	public StreamDAO streamDAO;
	public WidgetDAO widgetDAO;
	
	/**
	 * Private so access goes through getItemDAO, which creates it and opens its file on demand.
	 */
	private ItemDAO itemDAO; // streams
	
	public ItemDAO bookmarkDAO; // bookmarks 

	private ExternalDatabaseHelper externalBookmarkDbHelper;

	public ReadItemsDAO readItemsDAO;
	private ExternalDatabaseHelper externalReadItemsDbHelper;
	
	public KeyValueDAO keyValueDAO;
	private ExternalDatabaseHelper externalKeyValueDbHelper;	

	public UploadQueueDAO uploadQueueDAO;
	private ExternalDatabaseHelper externalUploadQueueDbHelper;
	
	SQLiteDatabase internalDb = null;
	/**
	 * Target schema versions; each helper compares its number with the file's stored version to
	 * choose create, upgrade or nothing.
	 */
	public static final int DB_VERSION_INTERNAL = 4;
	public static final int DB_VERSION_ITEMS = 9;
	public static final int DB_VERSION_BOOKMARKS = 8;
	public static final int DB_VERSION_READ_ITEMS = 3;
	public static final int DB_VERSION_KEY_VALUE = 1;
	public static final int DB_VERSION_UPLOAD_QUEUE = 1;
	
	/**
	 * Stays -1 unless the bookmarks database is upgraded, then holds the version it was upgraded
	 * from.
	 */
	public int tmpUpdatedFromOldVersion = -1;
	
	/**
	 * Each open is attempted only while the DAO has no database, so repeated calls are cheap; a
	 * helper that fails leaves that database null.
	 */
	public void openDatabasesIfNecessary() {
		if (bookmarkDAO.getDatabase() == null)
			externalBookmarkDbHelper.getWritableDatabase();
	
		if (readItemsDAO.getDatabase() == null)
			externalReadItemsDbHelper.getWritableDatabase();
		
		if (uploadQueueDAO.getDatabase() == null)
			externalUploadQueueDbHelper.getWritableDatabase();
		
		if (keyValueDAO.getDatabase() == null)
			externalKeyValueDbHelper.getWritableDatabase();
	}
	
	/**
	 * Calling getItemDAO here also creates and opens the item database as a side effect.
	 */
	public boolean areAllDatabasesAvailable() {
		return (getItemDAO() != null && 
		readItemsDAO.getDatabase() != null && bookmarkDAO.getDatabase() != null && uploadQueueDAO.getDatabase() != null
		&& keyValueDAO.getDatabase() != null);
	}
	
	public DAO(Context context) {
		this.context = context.getApplicationContext();

		this.dbHelper = new DatabaseHelper(this.context);
		
		// Opening may run onCreate or onUpgrade, which build temporary DAOs through createDAOs;
		// the lines below replace them with DAOs on internalDb.
		internalDb = dbHelper.getWritableDatabase();
		this.internalDb.setLockingEnabled(false);
		
		streamDAO = new StreamDAO(this.context, internalDb, null);		
		widgetDAO = new WidgetDAO(this.context, internalDb, null);		
		
		// Created with a null database; the paired helper opens the file later and installs it.
		bookmarkDAO = new ItemDAO(this.context, null , Settings.getExternalDatabasePath() + "/bookmarks");
		externalBookmarkDbHelper = new ExternalDatabaseHelper(this.context, bookmarkDAO, "bookmarks", DB_VERSION_BOOKMARKS);
		
		readItemsDAO = new ReadItemsDAO(this.context, null, Settings.getExternalDatabasePath() + "/read");
		externalReadItemsDbHelper = new ExternalDatabaseHelper(this.context, readItemsDAO, "read", DB_VERSION_READ_ITEMS);
		
		uploadQueueDAO = new UploadQueueDAO(this.context, null, Settings.getExternalDatabasePath() + "/uq");
		externalUploadQueueDbHelper = new ExternalDatabaseHelper(this.context, uploadQueueDAO, "uq", DB_VERSION_UPLOAD_QUEUE);
		
		keyValueDAO = new KeyValueDAO(this.context, null, Settings.getExternalDatabasePath() + "/kv");
		externalKeyValueDbHelper =  new ExternalDatabaseHelper(this.context, keyValueDAO, "kv", DB_VERSION_KEY_VALUE);
	}
	
	public SQLiteDatabase getInternalDatabase() {
		return this.internalDb;		
	}
	
	public void close() {
		dbHelper.close();
		
		// The item helper exists only after getItemDAO has been called.
		if (externalItemDbHelper != null)
			externalItemDbHelper.close();
		
		externalBookmarkDbHelper.close();
		
		externalReadItemsDbHelper.close();
		
		externalUploadQueueDbHelper.close();
		
		externalKeyValueDbHelper.close();
	}	

	public String dbName() {
		return "streams.db";
	}
	
	class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, dbName(), null, DB_VERSION_INTERNAL);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			this.createDAOs(context, db);
			streamDAO.createTables(false);
			widgetDAO.createTables(false);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			this.createDAOs(context, db);
			
			// These steps upgrade in place; 2 to 4 takes both. Any other pair drops and
			// recreates.
			if (oldVersion == 2 && newVersion == 3) {
				widgetDAO.createTables(false);
			} else if (oldVersion == 3 && newVersion == 4) {
				streamDAO.updateTables(3,4);
			} else if (oldVersion == 2 && newVersion == 4) {
				widgetDAO.createTables(false);
				streamDAO.updateTables(3,4);
			} else {
				streamDAO.dropTables();
				widgetDAO.dropTables();
				onCreate(db);
			}			
		}

		// create the DAOs on the helper's database if they don't exist yet
		private void createDAOs(Context context, SQLiteDatabase db) {
			// streamDAO is still null here when called during the outer constructor's
			// getWritableDatabase.
			if (streamDAO == null) {
				streamDAO = new StreamDAO(context, db, null);
				widgetDAO = new WidgetDAO(context, db, null);
			}
		}
	}
	
	/**
	 * Counterpart of SQLiteOpenHelper for external files: it opens or recreates the file, runs
	 * create or upgrade in a transaction and hands the result to its DAO.
	 */
	class ExternalDatabaseHelper {
		private AbstractBaseDAO abstractDAO;
		private Context context;
		private SQLiteDatabase db;
		private String dbname;
		private int dbversion;
		
		public ExternalDatabaseHelper(Context context, AbstractBaseDAO abstractDAO, String dbname, int dbversion) {
			this.context = context;
			this.abstractDAO = abstractDAO;
			this.dbname = dbname;
			this.dbversion = dbversion;
		}
		
		public File getDatabaseFile() {
			File dir = new File(Settings.getExternalDatabasePath());
			if (!dir.exists())
				dir.mkdirs();
			File file = new File(dir, dbname);
			return file;
		}
		
		public synchronized SQLiteDatabase getWritableDatabase() {
			// re-use database if already open
			if (this.db != null && this.db.isOpen())
				return this.db;
			
			// When the cache root is on external storage that isn't mounted, nothing is opened and
			// null is returned.
			if (Settings.cachePathRoot.startsWith(Environment.getExternalStorageDirectory().getPath()) &&
					!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return null;
			}
			
			File dbFile = getDatabaseFile();
			
			SQLiteDatabase db = null;
			
			// if the database can't be opened (or is readonly), delete the file and retry
			int trycounter = 0;
			
			// At most five attempts, and a failed open deletes the file before retrying.
			// trycounter reaches 5 after the fifth attempt and breaks the loop, so a read-only
			// database from that attempt isn't deleted; the check below rejects it instead.
			while (db == null) {
				try {
					db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				} catch (Exception e) {
					e.printStackTrace();
					
					try {
						dbFile.delete();
					} catch (Exception ee) {}
					
					db = null;
				}
				
				trycounter++;
				if (trycounter > 4)
					break;
				
				if (db != null && db.isReadOnly()) {
					try {
						dbFile.delete();
					} catch (Exception ee) {}
					
					db = null;
				}			
			}

			if (db == null || db.isReadOnly()) {
				return null;
			}
			
			// Installed before the version check because beginTransactionOrKill and the create and
			// upgrade code work through the DAO's own handle.
			abstractDAO.setDatabase(db);
			
			if (db != null) {
				int oldVersion = db.getVersion();
	
				boolean del = false;
				
				// A stored version of 0 means a new file, so tables are created; any other
				// mismatch upgrades. An exception deletes the file, and because
				// setTransactionSuccessful was skipped, the finally block rolls back.
				if (oldVersion != dbversion) {
					abstractDAO.beginTransactionOrKill();
	
					try {
						if (oldVersion == 0) {
							onCreate(db);
						} else {
							onUpgrade(db, oldVersion, dbversion);
							if (dbname.equals("bookmarks")) {
								tmpUpdatedFromOldVersion = oldVersion;
							}
						}
							
						if (db != null) {
							db.setVersion(dbversion);
							db.setTransactionSuccessful();
						} 
					} catch (Exception e) {
						e.printStackTrace();
						
						// if database is corrupt, delete it.
						del = true;
						dbFile.delete();
					} finally {
						abstractDAO.endTransactionOrKill();
					}
				}
				
				// only do the following if database was successfully initially created or upgraded. 
				if (del) {
					abstractDAO.setDatabase(null);
					return null;
				} else if (db != null && !abstractDAO.checkTables(db)) {
					try {
						this.onRepair(db); // recreate tables
					} catch (Exception e) {
						e.printStackTrace();
					}
					abstractDAO.setDatabase(null);
					return null; // return null to prevent the streams app from loading anything.
				}
				
				// Cached only after a successful open, so failures are retried on the next call.
				this.db = db;
			}
			
			return db;
		}
		
		public void close() {
    		if (db != null)
    			db.close();
    	}
    	
    	private void onCreate(SQLiteDatabase db) throws Exception {
    		try {
    			// Errors from dropping the non-persistent tables are ignored so creation still
    			// runs; createTables errors propagate to the transaction, which deletes the file.
    			abstractDAO.dropUnimportantTables(); // drop tables that do not require data persistence.
    		} catch (Exception e) { e.printStackTrace(); }
    		abstractDAO.createTables(false);
    	}
    	
		private void onRepair(SQLiteDatabase db) throws Exception {
			abstractDAO.createTables(true);
		}    	

    	private void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws Exception {
    		// bookmarks 7 -> 8 is upgraded in place; everything else is dropped and recreated
    		if (dbname.equals("bookmarks")) {
    			// Bookmarks 7 to 8 adds the domain and hasRelated columns to items and keeps the
    			// rows; every other change drops and recreates the tables.
    			if (oldVersion == 7 && newVersion == 8) {
    				abstractDAO.execSQL("alter table items add domain VARCHAR(200)");
    				abstractDAO.execSQL("alter table items add hasRelated BOOL");
    			} else {
    				abstractDAO.dropTables();
    				this.onCreate(db);
    			}
    		} else {
    			abstractDAO.dropTables();
    			this.onCreate(db);
    		}
    	}
	}

	public ItemDAO getItemDAO() {
		if (itemDAO == null) {
			// lazy initialize DAO
			itemDAO = new ItemDAO(context, null, Settings.getExternalDatabasePath() + "/db"); 
			externalItemDbHelper = new ExternalDatabaseHelper(context, itemDAO, "db", DB_VERSION_ITEMS);			
		}
		// Reopens whenever the DAO has no database, including after a failed open, so each call
		// retries.
		if (itemDAO.getDatabase() == null) {
			externalItemDbHelper.getWritableDatabase();
		}
		return itemDAO;
	}
}
