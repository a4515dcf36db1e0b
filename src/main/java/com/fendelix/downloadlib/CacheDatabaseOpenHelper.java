/*
 * Builds the schema of the URL cache: a urlcache table with one row per unique original_url
 * holding a content blob, its type and expiry and insert timestamps, and a status name/value
 * table. recreateTables drops and recreates urlcache inside one transaction.
 */
package com.fendelix.downloadlib;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class CacheDatabaseOpenHelper {
	
	public static final String DATABASE_NAME = "cache.db";
	
	public static final String DATABASE_PATH_EXTERNAL = "/CacheDemo/databases/";

	CacheDatabaseOpenHelper() {}

	/**
	 * Creates the urlcache and status tables
	 * 
	 * @param db the database to create the tables in
	 */
	public void createTables(SQLiteDatabase db) throws SQLiteException {
		// Because original_url is unique, CacheDatabase's replace on an already stored original
		// URL overwrites that row instead of adding a second one.
		String create_urlcache = "create table urlcache (" +
				"_id integer primary key autoincrement, " +
				"original_url text unique not null, " +
				"url text not null, " +
				"content blob not null, " +
				"content_type text not null, " +
				"timestamp_expire integer key not null default 0, " +
				"timestamp_insert integer key not null default 0 )";
		db.execSQL(create_urlcache);

		String create_status = "create table status (" +
				"name text primary key, " +
				"value text not null default '')";
		db.execSQL(create_status);
	}
	
	public void deleteTables(SQLiteDatabase db) throws SQLiteException {

		db.execSQL("DROP TABLE IF EXISTS urlcache");

	}
	
	public void recreateTables(SQLiteDatabase db) throws SQLiteException {

		try {
			db.beginTransaction();
			
			deleteTables(db);
			createTables(db);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {}
		finally {
			// An exception in dropping or creating is swallowed, so setTransactionSuccessful is
			// skipped and endTransaction rolls the whole step back.
			db.endTransaction();
		}
	}

}
