/*
 * Stores stream items as rows of one SQLite table keyed by stream id, stream type and item id, and
 * maps them to and from StreamItem objects. Writes build rows through itemToCV, and reads go
 * through cursorToItem, which takes the first eight columns by position, so a query feeding it
 * must keep the column order of fieldsForCards or of the table itself. writeItems first deletes
 * rows that are no longer in the given set and then rewrites the kept items that carry properties,
 * all in one transaction. A null stream type, or a null stream in markRead, widens the lookup,
 * delete or read mark to rows of every stream. Bookmarks use the same table-wide path and take
 * their sort order from a counter cached in memory.
 */
package com.fendelix.streams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;

import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDAO extends AbstractBaseDAO {
	
	/**
	 * Card columns without properties; their first eight names sit at the same positions as the
	 * table's own columns, which lets cursorToItem read indexes 0 to 7 whether a query selects
	 * this list or *, but a cursor built from this list must not be read with properties.
	 */
	private static final String fieldsForCards = "streamId,streamType,id,timestamp,read,saved,title,shortSummary,cardImageUrl,cardImageWidth,cardImageHeight,favImageUrl,sortOrder,domain,hasRelated";

    /**
     * Last sortOrder handed to a bookmark; -1 means not loaded yet, so getNextBookmarkCounter
     * reads the table maximum once and then counts up in memory.
     */
    private long bookmarksCounter = -1;
	
	public ItemDAO(Context mContext, SQLiteDatabase db, String dbFileName) {
		super(mContext, db, dbFileName);
	}

	@Override
	public void createTables(boolean ignoreErrors) throws Exception {

        if (db != null) {
            try {
                // Rows are unique per stream id, stream type and item id, so the same item id can
                // appear once in each stream; if not exists makes repeated calls harmless.
                db.execSQL("CREATE TABLE if not exists items " +
                        "(streamId LONG," +
                        "streamType VARCHAR(1024)," +
                        "id LONG," +
                        "timestamp LONG," +
                        "read BOOL," +
                        "saved BOOL," +
                        "title TEXT," +
                        "shortSummary VARCHAR(1024), " +
                        "cardImageUrl VARCHAR(1024), " +
                        "cardImageWidth LONG, " +
                        "cardImageHeight LONG, " +
                        "favImageUrl VARCHAR(1024), " +
                        "domain VARCHAR(200), hasRelated BOOL, " +
                        "sortOrder LONG, properties TEXT," +
                        "PRIMARY KEY(streamId,streamType,id) );");
            } catch (Exception e) {
                e.printStackTrace();
                // With ignoreErrors set, a failed create is only printed and the caller goes on
                // without the table.
                if (!ignoreErrors) {
                    throw e;
                }
            }
        }
    }


	@Override
	public void dropTables() throws Exception {

        if(db!=null) {
            db.execSQL("DROP TABLE IF EXISTS items");
        }
	}

    @Override
    public void dropUnimportantTables() throws Exception {

        if(db!=null) {
            // Drops the same single table as dropTables, since items is the only table this class
            // creates.
            db.execSQL("DROP TABLE IF EXISTS items");
        }
    }


    //returns true if database ok, false if database corrupt
	@Override
	public boolean checkTables(SQLiteDatabase db) {

        boolean ok = false;

        // Any exception from either query, including the one using an offset of 1000000, leaves ok
        // false, which the caller reads as a corrupt database.
        try {
            db.rawQuery("select * from items limit 1", new String[]{});
            db.rawQuery("select * from items limit 1000000,1", new String[]{});
            ok = true;
        } catch(Exception e) {
        }

        return ok;
	}


    /**
     * Finds one item by stream and id, or by id alone when streamType is null, in which case the
     * first matching row from any stream is used. Returns null with no database or no match; a
     * corrupt database goes to killDatabase and null is returned.
     */
    public StreamItem getItem(String streamType, long streamId, long id, boolean loadProperties) {

        if(db == null)
            return null;

        StreamItem item = null;
        try {
            Cursor cursor;
            // With loadProperties the query selects *, so the properties column exists for
            // cursorToItem; the card list lacks it.
            if(streamType != null)
                cursor = db.rawQuery("SELECT " + (loadProperties ? "*" : fieldsForCards) + " FROM items WHERE streamId = ? AND streamType = ? AND id = ?",
                        new String[]{streamId+"",streamType,id+""});
            else
                cursor = db.rawQuery("SELECT " + (loadProperties ? "*" : fieldsForCards) + " FROM items WHERE id = ?",
                        new String[]{id+""});
            if(cursor.moveToFirst()) {
                item = cursorToItem(cursor, loadProperties);
            }
            cursor.close();
        } catch(SQLiteDatabaseCorruptException e) {
            killDatabase("Could not read from Item database", e);
        }

        return item;
    }

	
	/**
	 * Reads s.type and s.id, so s must not be null.
	 */
	public StreamItem getItem(Stream s, long id, boolean loadProperties) {
		return getItem(s.type, s.id, id, loadProperties);
	}


    /**
     * Makes the stored rows follow 'items': rows of the stream, or of all streams when streamType
     * is null, whose ids are not in items are deleted, then each ignoreItems entry that is also in
     * items and has properties is written with putItem. Example: stored ids 1, 2, 3 and items 2, 3
     * give id NOT IN ("2","3"), so only row 1 is deleted.
     */
    public void writeItems(String streamType, long streamId, StreamItems items, List<StreamItem> ignoreItems) {

        if (db == null)
            return;

        beginTransactionOrKill();

        //delete all item that match criteria but are not in StreamItems 'items'
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for(int i=0; i<items.size(); i++){
                StreamItem item = items.getAt(i);
                if(item != null) {
                    // Only in the table-wide case are items also in ignoreItems left out of the
                    // keep list, so their rows are deleted here and come back below only if they
                    // have properties.
                    if(streamType == null && ignoreItems != null) {
                        boolean found = false;
                        for(StreamItem ignoreItem : ignoreItems) {
                            // Matches by item id alone; the stream fields are not compared.
                            if(ignoreItem.id == item.id)
                                found = true;
                        }
                        if(found)
                            continue;
                    }
                    if(!first)
                        sb.append(",");
                    sb.append("\"" + item.id+"\"");
                    first = false;
                }
            }
            // With a stream given and an empty keep list, the query ends in NOT IN (), which
            // SQLite accepts and which matches every row, so the whole stream is cleared.
            if(streamType != null) {
                final String q = "DELETE FROM items WHERE streamId = ? AND streamType = ? AND id NOT IN (" + sb.toString() + ")";
                execSQLOrKill(q, new String[]{streamId+"", streamType});
            } else {
                // The WHERE is added only when something is kept, so an empty keep list deletes
                // every row of the table.
                String q = "DELETE FROM items" + (sb.length() > 0 ? " WHERE id NOT IN (" + sb.toString() + ")" : "");
                execSQLOrKill(q, null);
            }

        //write the given items that are still part of 'items' and have properties

         if(ignoreItems != null) {
	        // Holds the list's lock while walking it, so code that locks the same list cannot
	        // change it mid-loop.
	        synchronized(ignoreItems) {
	            for(StreamItem item : ignoreItems) {
	                if(items.get(item.id) != null && item.properties != null) {
	                    // Replaces when either copy is flagged forceWrite; otherwise a plain
	                    // insert onto an existing key leaves the stored row as it was.
	                    putItem(item, items.get(item.id).forceWrite || item.forceWrite);
	                }
	            }
	        }
        }

        // A failure marking success is swallowed and the transaction is still ended, in which case
        // its changes are rolled back.
        try{
            db.setTransactionSuccessful();
        } catch(Exception e) { }
        endTransactionOrKill();
    }


	/**
	 * Deletes one stream's rows, or every row when streamType is null, inside one transaction.
	 */
	public void delAllItems(String streamType, long streamId) {

        beginTransactionOrKill();

        if(streamType != null)
            execSQLOrKill("DELETE FROM items WHERE streamId = ? AND streamType = ?", new String[] { streamId+"", streamType });
        else
            execSQLOrKill("DELETE FROM items", null);

        db.setTransactionSuccessful();
        endTransactionOrKill();
	}


    public void delAllItems(Stream s) {
        delAllItems(s.type, s.id);
    }
	
	
	/**
	 * With replace, a row with the same stream id, type and id is overwritten; without it, the
	 * insert fails on such a key and the stored row is kept.
	 */
	public void putItem(StreamItem item, boolean replace) {

        if (db == null)
            return;

        ContentValues cv = itemToCV(item);

        if(replace)
            db.replace("items", "id", cv);
        else
            db.insert("items", "id", cv);
	}
	
	
	/**
	 * Loads card fields without properties, newest first by timestamp or by sortOrder. A null
	 * stream or a bookmarks stream reads every row of the table, and for bookmarks each item is
	 * marked bookmarked. On a corrupt or disk error the database is killed and the items read so
	 * far are returned; the result carries the stream's type and id, or null and 0 when s is null.
	 */
	public StreamItems getStreamItems(Stream s, boolean storedBYTimestamp) {

        if (db == null)
            return null;

        List<StreamItem> retVal = new ArrayList<StreamItem>();
        try {
            Cursor cursor;
            if(s != null && !s.isBookmarks())
                cursor = db.rawQuery("SELECT " + fieldsForCards + " FROM items WHERE streamId = ? AND streamType = ?" +
                        "ORDER BY " + (storedBYTimestamp ? "timestamp desc" : "sortOrder desc"),
                        new String[]{s.id+"", s.type});
            else
                cursor = db.rawQuery("SELECT " + fieldsForCards + " FROM items ORDER BY " + (storedBYTimestamp ? "timestamp desc" : "sortOrder desc"), null);

            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and an empty list is returned.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                StreamItem item = cursorToItem(cursor, false);
                if(s != null && s.isBookmarks())
                    item.bookmarked = true;
                retVal.add(item);
                cursor.moveToNext();
            }
            cursor.close();

	    } catch(SQLiteDatabaseCorruptException e) {
		    killDatabase("Could not read from Item database", e);
        } catch(SQLiteDiskIOException e) {
		    killDatabase("Could not read from Item database", e);
        }

		return new StreamItems(s != null ? s.type : null, s != null ? s.id : 0, retVal);
	}

	
	/**
	 * Defaults to timestamp order.
	 */
	public StreamItems getStreamItems(Stream s) {
		return getStreamItems(s, true);
	}


    /**
     * An aggregate query returns one row even for a stream with no items, so the count check
     * passes and a NULL maximum is read through getLong. null comes back only with no database or
     * after a read error.
     */
    public Long getNewestTimestamp(String streamType, long streamId) {

        if (db == null)
            return null;

        Long newest = null;
        try {
            Cursor cursor = db.rawQuery("SELECT MAX(timestamp) FROM items WHERE streamId=? AND streamType=?;", new String [] {streamId+"", streamType});
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                newest = cursor.getLong(0);
            }
            cursor.close();

	    } catch(SQLiteDatabaseCorruptException e) {
		    killDatabase("Could not read from Item database", e);
        } catch(SQLiteDiskIOException e) {
		    killDatabase("Could not read from Item database", e);
        }

        return newest;
    }


    /**
     * Returns the ids of one stream's rows. It has no db null check, so it needs an open database.
     */
    public List<Long> getStreamItemIds(String streamType, long streamId) {

        Cursor cursor = db.rawQuery("SELECT id FROM items WHERE streamId = ? AND streamType = ?",
                new String[]{streamId+"", streamType});

        List<Long> ids = new ArrayList<Long>(cursor.getCount());

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            ids.add(cursor.getLong(0));
            cursor.moveToNext();
        }

        cursor.close();

        return ids;
    }


    /**
     * Stores properties as JSON text, or empty text when null, on the row matched by stream id,
     * type and id; nothing changes if no row matches.
     */
    public void updateProperties(StreamItem item) {

        if (db == null)
            return;

        db.beginTransaction();
        db.execSQL("UPDATE items SET properties = ? where streamId = ? AND streamType = ? AND id = ?",
                new String[]{item.properties == null ? "" : item.properties.toString(), item.streamId + "", item.streamType, item.id + ""});
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Sets read to 1 or 0 on one item of stream s, or on every row with that id in any stream when
     * s is null. The inner finally ends the transaction even when the update throws, and the outer
     * catch only prints the error.
     */
    public void markRead(Stream s, long id, boolean read) {

        if (db == null)
            return;

        try {
            db.beginTransaction();
            try {
            if(s != null)
                db.execSQL("UPDATE items SET read = ? where streamId = ? AND streamType = ? AND id = ?",
                        new String[] { read ? "1" : "0", s.id+"", s.type, id+"" });
            else
                db.execSQL("UPDATE items SET read = ? where id = ?", new String[] { read ? "1" : "0", id+""});
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes every row with this id from all streams, then inserts the item again with the next
     * bookmark sortOrder, so under sortOrder desc it comes first. Example: with the counter at 7
     * the item gets 8.
     */
    public void bookmarkItem(StreamItem item) {

        if (db == null)
            return;

        deleteBookmark(item);

        item.sortOrder = getNextBookmarkCounter();
        ContentValues cv = itemToCV(item);
        db.insert("items", "id", cv);
    }


    public void deleteBookmark(StreamItem item) {

        if (db == null)
            return;

        db.execSQL("DELETE FROM items WHERE id = ?", new String[] { item.id+"" });
    }

    /**
     * The first call seeds the counter from the largest sortOrder in the whole table; later calls
     * only add one in memory, so a higher sortOrder written through another path is not seen.
     * Example: table maximum 5 gives 6, then 7. Without a database it returns -1 and leaves the
     * counter as it was.
     */
    private long getNextBookmarkCounter() {

        if (db == null)
            return -1;

        if(bookmarksCounter == -1) {
            Cursor cursor = db.rawQuery("SELECT MAX(sortOrder) FROM items", new String [] {});
            if(cursor.getCount() == 0) {
                bookmarksCounter = 0;
            } else {
                cursor.moveToFirst();
                bookmarksCounter = cursor.getLong(0);
            }
            cursor.close();
        }
        return ++bookmarksCounter;
    }


	/**
	 * Builds a full row for insert or replace; saved is not set, so it stays unset in new rows,
	 * and null properties become empty text.
	 */
	public static ContentValues itemToCV(StreamItem item) {

		ContentValues cv = new ContentValues();
		
		cv.put("streamId", item.streamId);
		cv.put("streamType", item.streamType);
		cv.put("id", item.id);
		cv.put("timestamp", item.timestamp);
		cv.put("read", item.read);
		cv.put("title", item.getTitle());
		cv.put("shortSummary", item.getShortSummary());
		cv.put("cardImageUrl", item.getMainImageUrl());
		cv.put("cardImageWidth", item.mainImageWidth);
		cv.put("cardImageHeight", item.mainImageHeight);
		cv.put("favImageUrl", item.getFavImageUrl());
		cv.put("domain", item.getRawDomain());
		cv.put("hasRelated", item.hasRelated);
		cv.put("sortOrder", item.sortOrder);
		cv.put("properties", item.properties == null ? "" : item.properties.toString());
		
		return cv;
	}
	
	
	/**
	 * Reads the first eight columns by index and the rest by name. Properties are read only when
	 * asked for, which needs a cursor that has that column; null or text that does not parse as a
	 * JSON object gives null, so the empty text stored for missing properties also reads back as
	 * null.
	 */
	public static StreamItem cursorToItem(Cursor cursor, boolean withProperties) {

        StreamItem item = new StreamItem();
		
		item.streamId = cursor.getLong(0);
		item.streamType = cursor.getString(1);
		item.id = cursor.getLong(2);

		item.timestamp = cursor.getLong(3);
		// Flags are stored as 0 or 1; any non-zero value reads as true.
		item.read = cursor.getInt(4) != 0;
		item.setTitle(cursor.getString(6));
		item.setShortSummary(cursor.getString(7));
		item.setMainImageUrl(cursor.getString(cursor.getColumnIndex("cardImageUrl")));
		item.mainImageWidth = cursor.getInt(cursor.getColumnIndex("cardImageWidth"));
		item.mainImageHeight = cursor.getInt(cursor.getColumnIndex("cardImageHeight"));
		item.setFavImageUrl(cursor.getString(cursor.getColumnIndex("favImageUrl")));
		item.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
		item.hasRelated = cursor.getInt(cursor.getColumnIndex("hasRelated")) != 0;
		item.sortOrder = cursor.getLong(cursor.getColumnIndex("sortOrder"));

        if(withProperties){
            String propertis = null;
            try {
                propertis = cursor.getString(cursor.getColumnIndex("properties"));
                if(propertis == null) item.properties = null;
                else item.properties = new JSONObject(propertis);

            } catch (JSONException e) { item.properties = null; }

        } else
            item.properties = null;

        return item;
	}
}
