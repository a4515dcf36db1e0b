/*
 * Stores streams in the SQLite table streams, keyed by id and type together, with each row's child
 * streams kept as a JSON array in its children column. getStreams returns rows in sortOrder order,
 * updateSortOrder rewrites that order from a list, and each single-field update targets one row by
 * id and type. saveChildren and loadChildren move child lists through childrenToJSON/streamToJSON
 * and cursorToChildren/JSONToChildren, which keep only type, id, title and domain of each child.
 */
package com.fendelix.streams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.Streams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamDAO extends AbstractBaseDAO {
    public static final String STREAMS_TABLE_NAME = "streams";

    public StreamDAO (Context context, SQLiteDatabase db, String dbName){
        super(context, db, dbName);
    }
    
    /**
     * ignoreErrors has no effect here.
     */
    public void createTables(boolean ignoreErrors) {        
        db.execSQL("CREATE TABLE streams (id LONG, type VARCHAR(10), title VARCHAR(1024), description VARCHAR(1024), url VARCHAR(1024), imageUrl VARCHAR(1024), sortOrder LONG, expanded BOOL, properties TEXT,children TEXT,needsync BOOL,PRIMARY KEY(id,type) );");
    }
    
    public void dropTables() {
        db.execSQL("DROP TABLE IF EXISTS streams");
    }

    public void updateTables(int oldVersion, int newVersion) {
        // Only the exact steps 1→2 and 3→4 alter the table; any other pair, such as 1→3, runs no
        // statement.
        if (oldVersion == 1 && newVersion == 2)
        {
            db.execSQL("ALTER TABLE streams add properties TEXT;");
            db.execSQL("ALTER TABLE streams add children TEXT;");
        } else if (oldVersion == 3 && newVersion == 4){
            db.execSQL("ALTER TABLE streams add needsync BOOL;");
        }
    }

    public void addStreamOnTop(Stream f) {
        // Inserted with sortOrder 0, the smallest index updateSortOrder assigns, so the new stream
        // sorts at or before the current first one.
        ContentValues cv = streamToCV(f, 0);
        db.insert(STREAMS_TABLE_NAME, "id", cv);
    }
    
    public List<Stream> getStreams() {
        List<Stream> retVal = new ArrayList<Stream>();
        // cursorToStream reads this column order by position: index 8 is properties and 9 is
        // needsync, while imageUrl, sortOrder and expanded (5 to 7) are selected but not read.
        Cursor cursor = db.rawQuery("SELECT id,type,title,description,url,imageUrl,sortOrder,expanded,properties,needsync FROM streams ORDER BY sortOrder asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Stream stream = cursorToStream(cursor);
            // Rows whose type is null are left out of the result.
            if (stream.type != null){
                retVal.add(stream);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return retVal;
    }
    
    public void deleteStream(Stream stream) {
        db.execSQL("DELETE FROM streams where id = ? AND type = ?", new String[] {stream.id+"", stream.type});
    }
    
    public void updateSortOrder(Streams streams) {
        if (streams != null) {
            db.beginTransaction();
            // Each stream's sortOrder becomes its index in the list, so the third element gets 2;
            // all updates share one transaction and are committed together.
            for (int pos = 0; pos < streams.size(); pos++) {
                Stream stream = streams.get(pos);
                db.execSQL("UPDATE streams SET sortOrder = ? where id = ? and type = ?", new String[] {pos+"", stream.id+"", stream.type});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
    
    public void updateTitle(Stream stream) {
        db.execSQL("UPDATE streams SET title = ? where id = ? AND type = ?", new String[] {stream.getTitle(), stream.id + "", stream.type});
    }
    
    public void setNeedSync(Stream stream) {
        db.execSQL("UPDATE streams SET needsync = ? where id = ? AND type = ?", new String[] {stream.needSync + "", stream.id + "", stream.type});
    }

    public void updateProperties(Stream stream) {
        db.execSQL("UPDATE streams SET properties = ? where id = ? AND type = ?", new String[] {mapToString(stream.properties), stream.id + "", stream.type});
    }

	public void saveChildren(Stream stream, List<Stream> children) {

		// A null or empty child list stores the empty string, which loadChildren cannot parse as
		// JSON and so turns into null.
		String childrenString = "";

		JSONArray json = childrenToJSON(children);
		if (json != null && json.length() > 0) {
			childrenString = json.toString();
		}

		db.execSQL("UPDATE streams SET children = ? where id = ? AND type = ?", new String[] {childrenString , stream.id + "", stream.type});
	}
	
	public List<Stream> loadChildren(Stream stream) {
		// Stays null when no row matches, the column is null, its text is not valid JSON or the
		// array is empty.
		List<Stream> retVal = null;
		Cursor cursor = db.rawQuery("SELECT children FROM streams where id = ? AND type = ?", new String[] {stream.id+"", stream.type});
		cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	retVal = cursorToChildren(cursor);
        	cursor.moveToNext();
        }
        cursor.close();
		return retVal;
	}
	
	public long getLowestStreamId(){
		long lowestStreamId = 0L;
		Cursor cursor = db.rawQuery("SELECT MIN(id) FROM streams", new String[] {});
		// No rows gives -10; otherwise the smallest id is capped at -100, so a minimum of 5 or -50
		// gives -100 while -150 is returned as it is.
		if (cursor.getCount() == 0) {
			lowestStreamId = -10;
			cursor.close();
		}
		else	{
			cursor.moveToFirst();
			lowestStreamId = cursor.getLong(0);
			if (lowestStreamId >= -100){
				lowestStreamId = -100;
			}
			cursor.close();
		}
		return lowestStreamId;
	}
	
    /**
     * Writes id, type, title, description, url, sortOrder, properties and needsync; imageUrl,
     * expanded and children are not set, so a fresh row holds null there.
     */
    private static ContentValues streamToCV(Stream stream, int sortOrder) {
        ContentValues cv = new ContentValues();

        cv.put("id", stream.id);
        cv.put("type", stream.type);
        cv.put("title", stream.getTitle());
        cv.put("description", stream.getDescription());
        cv.put("url", stream.getUrl());
        cv.put("sortOrder", sortOrder);
        cv.put("properties", mapToString(stream.properties));
        cv.put("needsync", stream.needSync);        
        return cv;
    }
    
    private static Stream cursorToStream(Cursor cursor) {
        Stream stream = new Stream();

        stream.id = cursor.getLong(0);
        stream.type = cursor.getString(1);
        stream.setTitle(cursor.getString(2));
        stream.setDescription(cursor.getString(3));
        stream.setUrl(cursor.getString(4));
        // A null or empty properties string gives null properties rather than an empty map.
        stream.properties = (cursor.getString(8) != null && !cursor.getString(8).equals("")) ? stringToMap(cursor.getString(8)) : null;
        stream.needSync = cursor.getInt(9);

        return stream;
    }

	private static JSONObject streamToJSON(Stream stream) {
		JSONObject json = new JSONObject();
		try {

            // A stream with no type yields null, which childrenToJSON drops; the title is written
            // only when non-empty and the domain only when present.
            if (stream.type != null){
                json.put("type", stream.type);
                json.put("id", stream.id);
                if (stream.getTitle() != null && !stream.getTitle().equals(""))
                    json.put("title", stream.getTitle());

                if (stream.get("domain") != null)
                    json.put("domain", stream.get("domain"));
            }
            else{
                json = null;
            }

		} catch (JSONException e) {
		}

		return json;
	}

	private static JSONArray childrenToJSON(List<Stream> children) {
		JSONArray json = new JSONArray();
		// A null list gives an empty array.
		if (children != null) {
			for (Stream f : children) {
				JSONObject o = streamToJSON(f);
				if (o != null){
					json.put(o);
				}
			}
		}
		return json;
	}

	private static List<Stream> JSONToChildren(JSONArray json) {

        List<Stream> list;

		// A null or empty array gives null, not an empty list.
		if (json == null || json.length() == 0) {
			list = null;
		} else {
            // One malformed element, for example one lacking id or type, throws and discards the
            // whole list.
            try {
                list = new ArrayList<Stream>(json.length());

                for (int i = 0; i < json.length(); i++) {
                    JSONObject o = json.getJSONObject(i);
                    Stream f = new Stream();
                    f.id = o.getLong("id");
                    f.type = new String(o.getString("type"));

                    // A missing title becomes the empty string, so every returned child has a
                    // non-null title.
                    if (o.has("title"))
                        f.setTitle(o.getString("title"));
                    else
                        f.setTitle("");

                    if (o.has("domain"))
                        f.set("domain", o.getString("domain"));

                    list.add(f);
                }
            } catch (JSONException e) {
                list = null;
            }

		}
		return list;
	}

	private static List<Stream> cursorToChildren(Cursor cursor) {

        List<Stream> list = null;
		String childrenString = cursor.getString(0);

		// Text that cannot be parsed is swallowed and leaves the result null.
		if (childrenString != null) {
			try {
				JSONArray json = new JSONArray(childrenString);
				list = JSONToChildren(json);
			} catch (JSONException e) {
			}
		}
		return list;
    }
}
