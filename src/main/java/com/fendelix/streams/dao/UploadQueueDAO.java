/*
 * Keeps a lasting queue of pending work in the SQLite table uploadQueue, each row tagged with a
 * primary and a secondary type, its insert time in milliseconds and a JSON payload stored as text.
 * Entries go in through addEntryToDB or addDataRequestEntry and are read back oldest first by type
 * as JSON objects, the payload fields joined by dao_id, dao_primaryType, dao_secondaryType and
 * dao_timestamp. uploadData turns up to ten "uploadAndDelete" rows into DataRequests for the
 * Downloader, each named by its row id and carrying a handler message; the delete methods remove
 * rows by id or by type.
 */
package com.fendelix.streams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Handler;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.Downloader;
import com.fendelix.streams.service.StreamsService;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadQueueDAO extends AbstractBaseDAO {

    public static final String TABLE_NAME = "uploadQueue";

    /**
     * AUTOINCREMENT stops SQLite from reusing ids of deleted rows, so a dao_id held by a request
     * still in flight never comes to name a later entry.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE "+TABLE_NAME+" (" +
                                                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                                    "timestamp LONG, " +
                                                    "primaryType VARCHAR(20), " +
                                                    "secondaryType VARCHAR(40), " +
                                                    "data TEXT " +
                                                    ");";

    public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS "+TABLE_NAME;
    public static final String SQL_DELETE_BY_ID = "DELETE FROM "+TABLE_NAME+" WHERE id = ?";
    public static final String SQL_DELETE_BY_TYPES = "DELETE FROM "+TABLE_NAME+" WHERE primaryType = ? and secondaryType = ?";
    public static final String SQL_DELETE_BY_PRIMARY_TYPE = "DELETE FROM "+TABLE_NAME+" WHERE primaryType = ?";

    public UploadQueueDAO (Context context, SQLiteDatabase db, String dbFilename){
        super(context, db, dbFilename);
    }


    @Override
    public void createTables(boolean ignoreErrors) {
        // With ignoreErrors set, a null database is skipped and a failed CREATE, for example on an
        // existing table, is printed and swallowed; without it the SQLException is rethrown to the
        // caller.
        if (db != null || !ignoreErrors) {
            try {
                db.execSQL(SQL_TABLE_CREATE);
            }
            catch(SQLException e){
                e.printStackTrace();
                if (!ignoreErrors){
                    throw e;
                }
            }
        }
    }

    @Override
    public void dropTables() {
        if (db != null) {
            db.execSQL(SQL_TABLE_DROP);
        }
    }

    /**
     * Errors are swallowed, and an id with no row deletes nothing.
     */
    public void deleteEntryFromDB(long id) {
        if (db != null) {

            try {
                db.execSQL(SQL_DELETE_BY_ID, new String[]{"" + id});
            } catch (Exception e) {
            }
        }
    }

    /**
     * Both types must match exactly for a row to be deleted.
     */
    public void deleteEntrysFromDB(String primaryType, String secondaryType) {
        if (db != null) {
            try {
                db.execSQL(SQL_DELETE_BY_TYPES, new String[]{primaryType, secondaryType});
            } catch (Exception e) {
            }
        }
    }

    public void deleteEntrysFromDB(String primaryType) {
        if (db != null) {

            try {
                db.execSQL(SQL_DELETE_BY_PRIMARY_TYPE, new String[]{primaryType});
            } catch (Exception e) {
            }
        }
    }


    /**
     * Returns -1 when there is no database, otherwise whatever insertOrKill returns for the
     * insert.
     */
    public long addEntryToDB(String primaryType, String secondaryType, JSONObject data) {
        long dao_id = -1;
        if (db != null) {
                dao_id = insertOrKill(TABLE_NAME, null,getCV(primaryType, secondaryType, data));
        }
        return dao_id;
    }

    /**
     * Ordered by insert timestamp, so this is the first queued entry of that type; null means no
     * entry, a failed query or a payload that is not valid JSON.
     */
    public JSONObject getOldestEntryForPrimaryTypeFromDB(String primaryType) {
        try {
            Cursor cursor = db.rawQuery("SELECT id,secondaryType, timestamp, data FROM "+TABLE_NAME+" WHERE primaryType=? ORDER BY timestamp asc LIMIT 1", new String[]{primaryType});
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                String secondaryType = cursor.getString(1);
                long timestamp = cursor.getLong(2);
                String dataString = cursor.getString(3);
                cursor.close();
                return getJSONObject(id, dataString, primaryType, secondaryType, timestamp);
            }
            else{
                cursor.close();
            }
        } catch (Exception ignore) {

        }
        return null;
    }

    public JSONObject getAnyEntryForPrimaryTypeFromDB(String primaryType) {
        try {
            // With no ORDER BY, which matching row comes back is left to SQLite.
            Cursor cursor = db.rawQuery("SELECT id,secondaryType, timestamp, data FROM "+TABLE_NAME+" WHERE primaryType=? LIMIT 1", new String[]{primaryType});
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                String secondaryType = cursor.getString(1);
                long timestamp = cursor.getLong(2);
                String dataString = cursor.getString(3);
                cursor.close();
                return getJSONObject(id, dataString, primaryType, secondaryType, timestamp);
            }
            else{
                cursor.close();
            }
        } catch (Exception ignore) {

        }
        return null;
    }

    /**
     * Same as the primary-type lookup, but both types must match.
     */
    public JSONObject getOldestEntryForSecondaryTypeFromDB(String primaryType, String secondaryType) {
        try {
            Cursor cursor = db.rawQuery("SELECT id,timestamp, data FROM "+TABLE_NAME+" WHERE primaryType=? and secondaryType=? ORDER BY timestamp asc LIMIT 1", new String[]{primaryType, secondaryType});
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                long timestamp = cursor.getLong(1);
                String dataString = cursor.getString(2);
                cursor.close();
                return getJSONObject(id, dataString, primaryType, secondaryType, timestamp);
            }
            else{
                cursor.close();
            }
        } catch (Exception ignore) {

        }
        return null;
    }


    /**
     * The limit is bound as text, e.g. "10"; null comes back if the query throws. The caller owns
     * and must close the cursor, whose columns id, primaryType, secondaryType, timestamp, data are
     * the order getJSONObject(Cursor) reads.
     */
    public Cursor getCursorForPrimaryTypeFromDB(String primaryType, int limit) {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT id, primaryType, secondaryType, timestamp, data FROM "+TABLE_NAME+" WHERE primaryType=? ORDER BY timestamp asc LIMIT ?", new String[]{primaryType, "" + limit});
        } catch (Exception ignore) {

        }
        return cursor;
    }

    public Cursor getCursorForSecondaryTypeFromDB(String primaryType, String secondaryType, int limit) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT id, primaryType, secondaryType, timestamp, data FROM "+TABLE_NAME+" WHERE primaryType=? and secondaryType=? ORDER BY timestamp asc LIMIT ?", new String[]{primaryType, secondaryType, "" + limit});
        } catch (Exception ignore) {

        }
        return cursor;
    }

    /**
     * A null or empty payload starts from an empty object, matching getCV, which stores the empty
     * string for null data; the dao_ keys overwrite payload fields of the same name, and invalid
     * payload text gives null.
     */
    public JSONObject getJSONObject(long dao_id, String dataString, String primaryType, String secondaryType, long timestamp){
        JSONObject json;

        try {
            if (dataString == null || dataString.equals("")){
                json = new JSONObject();
            }
            else{
                json = new JSONObject(dataString);
            }

            //Get the standard DAO vars
            json.put("dao_id", dao_id);
            json.put("dao_primaryType", primaryType);
            json.put("dao_secondaryType", secondaryType);
            json.put("dao_timestamp", timestamp);

        } catch (JSONException e) {
            json = null;
        }

        return json;
    }

    /**
     * Reads columns by position, so it fits only cursors from getCursorForPrimaryTypeFromDB and
     * getCursorForSecondaryTypeFromDB.
     */
    public JSONObject getJSONObject(Cursor cursor) {
        long dao_id = cursor.getLong(0);
        String primaryType = cursor.getString(1);
        String secondaryType = cursor.getString(2);
        long timestamp = cursor.getLong(3);
        String dataString = cursor.getString(4);

        return getJSONObject(dao_id, dataString, primaryType, secondaryType, timestamp);
    }


    public int uploadData(Downloader downloader, Handler handler, boolean shouldAddLastDataToRequest, boolean wifiAvailable) {

        // The result counts one for shouldAddLastDataToRequest plus every row read, including rows
        // whose JSON fails; with the flag set and three queued rows it returns 4.
        int backupsInProgress = 0;
        int maxPulls = 10;
        // Only the ten oldest rows are sent per call; any others wait for a later call.
        Cursor cursor = getCursorForPrimaryTypeFromDB("uploadAndDelete", maxPulls);

        if (shouldAddLastDataToRequest) //else no request in memory
            backupsInProgress++;

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while ( !cursor.isAfterLast() ) {
                    backupsInProgress++;
                    try {
                        JSONObject json = getJSONObject(cursor);
                        if (json != null) {
                            DataRequest request = DataRequest.fromJSON(json);
                            request.setGroup(Downloader.CLASS_UPLOAD_QUEUE);
                            request.setPriority(Downloader.PRIORITY_UPLOAD_QUEUE);
                            request.setMaxDownloadsInSameGroup(Downloader.PARALLEL_UPLOAD_QUEUE);
                            // The reply message has what=MESSAGE_DELETE_FROM_UPLOAD_QUEUE and the
                            // request is named by its dao_id, which ties each answer back to its
                            // queue row.
                            request.setReturnMessage(handler.obtainMessage(StreamsService.MESSAGE_DELETE_FROM_UPLOAD_QUEUE));
                            request.setName("" + json.getInt("dao_id"));
                            // Without wifi the request is flagged to wait until something else is
                            // downloading.
                            if (!wifiAvailable) {
                                request.setDelayTillSomethingIsDownloading(true);
                            }

                            downloader.requestDataFromFendelix(request);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }catch (SQLiteDiskIOException e){
                killDatabase("Could not read from UploadQueue database", e);
            }
        }

        return backupsInProgress;
    }

    private ContentValues getCV(String primaryType, String secondaryType, JSONObject data){
        ContentValues values = new ContentValues();
        values.put("primaryType", primaryType);
        values.put("secondaryType", secondaryType);
        // Wall-clock milliseconds at insert; the oldest-first reads sort on this value.
        values.put("timestamp", System.currentTimeMillis());

        String dataString = data == null ? "" : data.toString();
        values.put("data", dataString);

        return values;
    }

    /**
     * Returns -1 when the request cannot be turned into JSON.
     */
    public long addDataRequestEntry(String primaryType, String secondaryType, DataRequest request){
        long id = -1;
        try {
            JSONObject json = request.toJSON();
            id = addEntryToDB(primaryType, secondaryType, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }
    
}
