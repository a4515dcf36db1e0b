/*
 * Keeps string values under unique names in a small SQLite table, and every write stamps the
 * current time. A write replaces any earlier value for the same name, a lookup returns the stored
 * text or null, and deletes work by exact name or by name prefix. Most errors are printed or
 * silently dropped, except create errors when ignoreErrors is false and errors while dropping the
 * table.
 */
package com.fendelix.streams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class KeyValueDAO extends AbstractBaseDAO {
	
	public static final String SQL_DELETE_BY_NAME = "DELETE FROM kv WHERE name = ?";
	/**
	 * Bound to the prefix followed by %, so any _ or % inside the prefix also acts as a LIKE
	 * wildcard, and SQLite's LIKE ignores ASCII case.
	 */
	public static final String SQL_DELETE_BY_PREFIX = "DELETE FROM kv WHERE name LIKE ?";
	public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS kv";
	public static final String SQL_TABLE_CREATE = "CREATE TABLE kv " + 
	"(name VARCHAR(200), " +
	"data TEXT, " +
	"timestamp LONG, " +
	"expire LONG ," +
	"PRIMARY KEY(name) );";

	
	public static final String TABLE_NAME = "kv";
	
	
	public KeyValueDAO(Context mContext, SQLiteDatabase db, String dbFileName) {
		super(mContext, db, dbFileName);
	}

	@Override
	public void createTables(boolean ignoreErrors) {

        if (db != null || !ignoreErrors) {
            try {
                db.execSQL(SQL_TABLE_CREATE);
            } catch (SQLException e) {
                e.printStackTrace();
                if (!ignoreErrors) {
                    throw e;
                }
            }
        }
	}
	
	@Override
	public void dropTables() {

        if(db!=null) {
            db.execSQL(SQL_TABLE_DROP);
        }
	}
	
	public void deleteEntryFromDB(String name){

        if(db!=null) {
            try {
                db.execSQL(SQL_DELETE_BY_NAME, new String[]{name});
            } catch (Exception e) {
            }
        }
	}
	
	public void deleteEntriesWithPrefixFromDB(String prefix){

        if(db!=null) {
            try {
                db.execSQL(SQL_DELETE_BY_PREFIX, new String[]{prefix + "%"});
            } catch (Exception e) {
            }
        }
	}
	
	
	/**
	 * replaceOrThrow removes any row with the same name first, so both the value and its timestamp
	 * are refreshed.
	 */
	public void addEntryToDB(String name, String data) {

        if(db!=null) {

            try {
                db.replaceOrThrow(TABLE_NAME, null, getCV(name, data));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
	}
	
	
	/**
	 * Returns null when the name is absent or on any error, including a missing database.
	 */
	public String getEntry(String name) {

        String retVal = null;

        try {
            Cursor cur = db.rawQuery("SELECT data FROM kv WHERE name=? LIMIT 1", new String[]{name});
            cur.moveToFirst();
            if (!cur.isAfterLast())
                retVal = cur.getString(0);
            cur.close();
        }
        catch (Exception e){
        }

		return retVal;
		
	}
	
	private ContentValues getCV(String name, String data) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("data", data);
		cv.put("timestamp", System.currentTimeMillis());
		return cv;
	}

}
