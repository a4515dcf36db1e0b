/*
 * Records which items have been read, with one row per long item id holding the time of recording,
 * read time, scroll flag and open method. setItemRead adds or removes a row, isItemRead and
 * updateStreamItems check for rows, and getUnsyncedItemListForUserAccounts reads rows newer than a
 * timestamp, 100 at a time in ascending time order. Rows are keyed by the id string, so an item
 * holds at most one read record.
 */
package com.fendelix.streams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.fendelix.streams.model.StreamItem;

import java.util.Iterator;
import java.util.List;

public class ReadItemsDAO extends AbstractBaseDAO {
	
	public static final String SQL_DELETE_BY_ID = "DELETE FROM readitems WHERE longItemId = ?";
	public static final String SQL_SELECT_BY_ID = "SELECT * FROM readitems WHERE longItemId = ? LIMIT 1";
	/**
	 * Bound to an exclusive lower timestamp and a page size.
	 */
	public static final String SQL_SELECT_BY_TIMESTAMP = "SELECT * FROM readitems WHERE timestamp > ? ORDER BY timestamp ASC LIMIT ?";
	/**
	 * Callers append a bracketed list with one placeholder per id.
	 */
	public static final String SQL_SELECT_BY_IDS = "SELECT * FROM readitems WHERE longItemId IN ";
	public static final String SQL_TABLE_CREATE = "CREATE TABLE readitems " + 
	"(longItemId VARCHAR(50) PRIMARY KEY," +
	"timestamp LONG, " + 
	"readTime LONG, " +
	"scrolled INT, " + 
	"openMethod VARCHAR(10) );";
	public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS readitems";


	public static final String TABLE_NAME = "readitems";

	public ReadItemsDAO(Context mContext, SQLiteDatabase db, String dbFileName) {
		super(mContext, db, dbFileName);
	}

	@Override
	public void createTables(boolean ignoreErrors) {

		if (db != null || !ignoreErrors) {
			try {
				db.execSQL(SQL_TABLE_CREATE);
			} catch (SQLException e) {
				e.printStackTrace();
				if (!ignoreErrors)
					throw e;
			}
		}
	}

	@Override
	public void dropTables() {

		if (db != null)
			db.execSQL(SQL_TABLE_DROP);
	}

	public void deleteEntry(String longItemId) {

		if (db != null) {
			try {
				db.execSQL(SQL_DELETE_BY_ID, new String[] { longItemId });
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True when any row exists for the id; there is no read flag column, so a row's presence alone
	 * means read.
	 */
	public boolean isItemRead(String longItemId) {

		if (db == null)
			return false;

		Cursor cur = db.rawQuery(SQL_SELECT_BY_ID,
				new String[] { longItemId });
		
		boolean isRead = cur.getCount() > 0;
		cur.close();
		
		return isRead;
	}
	
	/**
	 * Unreading deletes the row and returns false. Reading inserts a row and returns true on
	 * success; if the id already has a row the insert throws, the exception is swallowed, false is
	 * returned and the first row's values stay.
	 */
	public boolean setItemRead(String longItemId, boolean read, long readTime, boolean scrolled, String openMethod) {

		if (db == null)
			return false;

		if (!read)
			deleteEntry(longItemId);
		else {
			try {
			    return db.insertOrThrow(TABLE_NAME, null,
						getCV(longItemId, readTime, scrolled, openMethod)) > -1;
			} catch (Exception e) {
			}
		}
		return false;
	}

	private ContentValues getCV(String longItemId, long readTime, boolean scrolled, String openMethod) {
		ContentValues cv = new ContentValues();
		cv.put("longItemId", longItemId);
		// Time the row was written; this is the column that getUnsyncedItemListForUserAccounts
		// pages by.
		cv.put("timestamp", System.currentTimeMillis());
		cv.put("readTime", readTime);
		cv.put("scrolled", scrolled);
		cv.put("openMethod", openMethod);
		
		return cv;
	}
	
	/**
	 * Sets read to true on each item whose long id has a row, using one IN query with a
	 * placeholder per item. Items without a row are left as they were and never set to false, and
	 * any error is ignored.
	 */
	public void updateStreamItems(List<StreamItem> items) {

		if (db == null)
			return;

		StringBuilder sb = new StringBuilder();
		String[] args = new String[items.size()];
		int i = 0;
		Iterator<StreamItem> itr = items.iterator();
		while(itr.hasNext()){
			args[i++] = String.valueOf(itr.next().getLongItemId());
			sb.append("?");
			if(itr.hasNext())
				sb.append(",");
		}
		try{
			Cursor cur = db.rawQuery(SQL_SELECT_BY_IDS +" (" + sb.toString() +")", args);
			cur.moveToFirst();
			while(!cur.isAfterLast()){
			String id = cur.getString(0);
			for(StreamItem item:items){
				// Each returned row is compared with every item, so several items sharing an id
				// are all marked.
				if(item.getLongItemId().equals(id))
						item.read = true;	
				}
			cur.moveToNext();
			}
		cur.close();	
		}catch(Exception e){}
	}
	
	/**
	 * Returns {"&id=..." query string or null, max timestamp, "1" if a full page of 100 was read,
	 * else "0"}. Example: rows "fendelix-12" and "fendelix-40" give "&id=12&id=40". Rows with other ids
	 * are still counted.
	 */
	public String[] getUnsyncedItemListForUserAccounts(long timestampAfter){
		
		// Stays 0 when no row is newer, so the second element is then "0".
		long maxTimestamp = 0;
		int counter = 0;
		String ret = null;
		
		try {
		
			Cursor cur = db.rawQuery(SQL_SELECT_BY_TIMESTAMP, 
					new String[] { timestampAfter+"", "100" } );
			
			// ret stays null when no row matches; when rows match but none give a numeric id, it
			// is empty text.
			if(cur.getCount() > 0){
				
				cur.moveToFirst();
				StringBuilder sb = new StringBuilder();
				
				while(!cur.isAfterLast()) {
					String id = cur.getString(0);
					
					counter++;
					
					if(id.startsWith("fendelix-")) {
					    try {
    						// 9 is the length of "fendelix-". A non-numeric remainder is skipped.
    						long lID = Long.parseLong(id.substring(9));
    						sb.append("&id=" + lID);
    		                
    					} catch(NumberFormatException e){}
					}
					
					// Rows arrive in ascending timestamp order, so the maximum ends as the last
					// row's timestamp, and passing it back as timestampAfter continues after this
					// page.
					long newTimestamp = cur.getLong(1);
					if(newTimestamp > maxTimestamp)
						maxTimestamp = newTimestamp;
					cur.moveToNext();
				}
				
				ret = sb.toString();
			}
			
			cur.close();
			
		} catch(SQLiteDiskIOException e) {
			killDatabase("Could not read from ReadItems database", e);
		}
		return new String[] { ret, maxTimestamp+"", counter == 100 ? "1" : "0"  };
	}
	
	/**
	 * Returns "readItems=" followed by comma-separated records of the id from its seventh
	 * character on, read time, scroll flag, open method and age in milliseconds, for rows whose id
	 * has the fendelix- prefix, or null when no row matches. longIds is placed into the IN list as
	 * given, so it must already be quoted SQL text.
	 */
	public String getReadArticleStatsForTestBuild(String longIds) {
		
		String result = null;
		
		String q = "SELECT longItemId, readTime, scrolled, openMethod, timestamp FROM " + 
					TABLE_NAME + " WHERE longItemId IN (" + longIds + ")";
		
		Cursor cur = db.rawQuery(q, null);

		if(cur.getCount() > 0){
			
			cur.moveToFirst();
			
			StringBuilder sb = new StringBuilder();

	        while(!cur.isAfterLast()) {
				
	            String id = cur.getString(0);
	            
	            if(id.startsWith("fendelix-")) {
	            	
	            	if(sb.length()>0)
	            		sb.append(",");
	            	
	            	// Age is the current clock minus the stored timestamp, and scrolled reads back
	            	// as 0 or 1 because it was stored from a boolean.
	            	sb.append(id.substring(6) + ":" + cur.getInt(1) + ":" + cur.getInt(2) + ":" + cur.getString(3) + ":" + (System.currentTimeMillis() - cur.getLong(4)));
	            }
				cur.moveToNext();
            }
	        
	        cur.close();
	        
	        result = "readItems=" + sb.toString();
	    } else
			cur.close();
		
		return result;
	}
}
