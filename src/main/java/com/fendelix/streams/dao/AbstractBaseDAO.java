/*
 * Base for the app's data-access objects. Each one holds a SQLiteDatabase that may start null and
 * be installed later through setDatabase, plus the filename used to delete it. The OrKill wrappers
 * run writes and transactions, and turn disk I/O or corruption errors into killDatabase. That
 * method drops the handle, deletes the file, records and reports the error, and ends the process.
 * stringToMap and mapToString convert string maps to and from JSON text.
 */
package com.fendelix.streams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;

import com.fendelix.streams.StreamsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractBaseDAO {
	/**
	 * Null until a helper installs an open database, and set back to null by killDatabase; execSQL
	 * and execSQLOrKill skip their work while it is null.
	 */
	protected SQLiteDatabase db;
	protected Context context;
	/**
	 * DAOs built with a null filename are never deleted by deleteDatabaseFile.
	 */
	protected String dbFilename;
	
	public AbstractBaseDAO(Context context, SQLiteDatabase db, String dbFilename) {
		super();
		this.context = context;
		this.db = db;
		this.dbFilename = dbFilename;
	}

	public void setDatabase(SQLiteDatabase db) {
		this.db = db;
	}
	
	public SQLiteDatabase getDatabase() {
		return this.db;
	}
	
	public abstract void createTables(boolean b) throws Exception;
	public abstract void dropTables() throws Exception;					
	public void dropUnimportantTables() throws Exception {}

	public boolean checkTables(SQLiteDatabase db) {
		return true;
	}	
	
	public void execSQL(String sql) {
		if (db != null)
			db.execSQL(sql);
	}
	
	public void execSQL(String sql, String[] params) {
		if (db != null)
			db.execSQL(sql, params);
	}	
	
    /**
     * Every value is read with getString. On malformed JSON the stack trace is printed and the
     * entries collected so far are returned, so the result is never null but may be empty.
     */
    protected static Map<String,String> stringToMap(String json) {
    	Map<String,String> retVal = new HashMap<String, String>();
    	try {
    		JSONObject jobj = new JSONObject(json);
    		Iterator<String> keys = jobj.keys();
    		while(keys.hasNext()) {
    			String key = keys.next();
    			String value = jobj.getString(key);
    			retVal.put(key, value);
    		}
    		return retVal;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return retVal;
    }	
    
    
    /**
     * Returns true only when a filename is set, the file exists and the delete succeeds; an
     * exception is logged and gives false.
     */
    public boolean deleteDatabaseFile() {
    	boolean deleted = false;
    	
    	if (dbFilename != null) {
    		try {
	    		File dbfile = new File (dbFilename);
	    		if (dbfile.exists())
					deleted = dbfile.delete();
    		} catch (Exception e) {
    			System.out.println("Fendelix: ERROR: tried to delete database file and failed: " + dbFilename + "; " + e);
    			e.printStackTrace();
    		}
    	}
    	return deleted;
    }

    /**
     * Returns null if building the JSON fails, otherwise an object with one string member per map
     * entry.
     */
    protected static String mapToString(Map<String,String> map) {
    	String result = null;
    	try {
	    	JSONObject jobj = new JSONObject();
	    	for (String key: map.keySet()) {
	    		String value = map.get(key);
	    		jobj.put(key, value);
	    	}
	    	
	    	result = jobj.toString();
    	} catch (Exception e) { return result; }
    	return result;
    }    
	
    /**
     * Begins a transaction; kills the database on disk I/O errors or
     * when the item database is readonly / not a database.
     */
	protected void beginTransactionOrKill(){
		// SQLiteDiskIOException is caught before its superclass SQLiteException, so disk errors
		// kill the database. Other SQLite errors are only logged, unless the file path ends in /db
		// and the message says readonly or not a database. In the logged case no transaction is
		// open.
		try {
			db.beginTransaction();
		} catch (SQLiteDiskIOException e) {
			killDatabase("could not write to database (on begin transaction)", e);
		} catch (SQLiteException e) {
			System.out.println("Fendelix: FATAL ERROR: could not write database (on start transaction): " + dbFilename + "; " + e.getMessage());
			if (dbFilename.endsWith("/db")) {
				if (e.getMessage().contains("attempt to write a readonly database") || 
						e.getMessage().contains("is not a database") ) {
					killDatabase("Database is readonly / not a database", e);
				}
			}
		}
	}
	
	/**
	 * @see AbstractBaseDAO#beginTransactionOrKill()
	 */
	public void endTransactionOrKill(){
		// Disk and corruption errors kill the database, other SQLite errors are logged and
		// IllegalStateException is swallowed, so these exceptions never reach a caller's finally
		// block.
		try {
			db.endTransaction();
		} catch (SQLiteDiskIOException e) {
			// exit if can't write all update changes to database. 
			killDatabase("could not write to database on transaction end", e);
		} catch (SQLiteDatabaseCorruptException e) {
			killDatabase("could not write to database on transaction end", e);
		} catch (SQLiteException e) {
			System.out.println("Fendelix: ERROR: could not write database (on end transaction): " + dbFilename + "; " + e.getMessage());
		} catch (IllegalStateException e) {
		} 
	}
	
	
	/**
	 * @see AbstractBaseDAO#beginTransactionOrKill()
	 */	
	public void execSQLOrKill(String sql, String[] params) {
		if (db != null) {
			try {
				// Null params selects the single-argument execSQL; a NullPointerException is
				// swallowed.
				if (params == null)
					db.execSQL(sql);
				else
					db.execSQL(sql, params);
			} catch (SQLiteDiskIOException e) {
				killDatabase("Could not write to database", e);
			} catch (SQLiteDatabaseCorruptException e) {
				killDatabase("Could not write to database", e);
			} catch (NullPointerException e) {
			}
		}
	}	
	
	public long insertOrKill(String table, String nullColumnHack, ContentValues cv) {
		// -1 survives only if killDatabase returns; other SQLException subtypes from insertOrThrow
		// reach the caller.
		long rowId = -1;
		try {
			rowId = db.insertOrThrow(table, nullColumnHack, cv);
		} catch (SQLiteDiskIOException e) {
			killDatabase("could not write to database", e);
		}
		return rowId;
	}
	
	protected void killDatabase(String message, Exception e) {
		// Cleared first so the helpers that test db for null stop using the broken handle.
		db = null;
		System.out.println("Fendelix: FATAL ERROR: " + message);
		e.printStackTrace();
		
		boolean deleted = deleteDatabaseFile();
		boolean activityVisible = StreamsApplication.getTopActivity() != null;
		
		// remember the error in a file so it can be reported later
		if (deleted && activityVisible) {
			String m = message;
			try {
				if (e != null)
					m += "\n" + e;
				FileOutputStream fos = context.openFileOutput("dberror", Context.MODE_PRIVATE);
				fos.write((m).getBytes());
				fos.close();
			} catch (Exception e2) {}
		}
		
		if (deleted) {
			StreamsApplication.sendCrashReportToFendelix("Database Error", "Database Error\n\n" + message + "\n" + 
					(dbFilename != null ? ("filename: " + dbFilename + "\n") : "") +
					(deleted ? "deleted database\n" : "not deleted database\n") +
					((activityVisible) ? "activity visible\n" : "no activity visible\n") + e, e);
		}
		// critical error - fatal (no way to avoid)
		System.exit(0);
	}

}
