/*
 * Stores one configuration row per widget in the SQLite table widgets, keyed by widgetId.
 * putWidgetConfig replaces a row by deleting and then inserting, getWidgetConfig reads it back,
 * and widgetConfigToCV and cursorToWidgetConfig are the two halves of the mapping between
 * WidgetConfig and the columns.
 */
package com.fendelix.streams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fendelix.streams.widgetproviders.WidgetConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetDAO extends AbstractBaseDAO{

    public static final String TABLE_NAME = "widgets";

    /**
     * IF NOT EXISTS lets createTables run on a database that already has the table; the
     * updateTimestamp column is neither written nor read by this class.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (" +
            "widgetId LONG PRIMARY KEY," +
            "updateTimestamp LONG, " +
            "streamType VARCHAR(100), " +
            "streamId LONG, " +
            "type LONG, " +    //widget type
            "updateFrequency LONG, " +
            "layout TEXT);";
    public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS "+TABLE_NAME;
    public static final String SQL_SELECT_BY_ID = "SELECT * FROM "+TABLE_NAME+" WHERE widgetId = ?";
    public static final String SQL_DELETE_BY_ID = "DELETE FROM "+TABLE_NAME+" WHERE widgetId = ?";

    public WidgetDAO(Context context, SQLiteDatabase db, String dbFilename) {
        super(context, db, dbFilename);
}

    @Override
    public void createTables(boolean ignoreErrors) {
        // With ignoreErrors set, a null database is skipped and SQL errors are printed and
        // swallowed; otherwise the SQLException is rethrown.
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

    public void deleteWidgetConfig(long widgetId) {
        if (db != null) {
            try {
                db.execSQL(SQL_DELETE_BY_ID, new String[]{"" + widgetId});
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when there is no database or no row for the id.
     */
    public WidgetConfig getWidgetConfig(long widgetId) {
        WidgetConfig retVal = null;

        if (db != null) {
            Cursor cursor = db.rawQuery(SQL_SELECT_BY_ID, new String[]{"" + widgetId});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                retVal = cursorToWidgetConfig(cursor);
            }
            cursor.close();
        }
        return retVal;
    }

   public void putWidgetConfig(WidgetConfig widgetConfig) {

       if (db != null) {
           // replace any existing config for this widget
           deleteWidgetConfig(widgetConfig.widgetId);
           ContentValues cv = widgetConfigToCV(widgetConfig);
           // The delete before it keeps this insert from clashing with the existing widgetId
           // primary key.
           db.insert(TABLE_NAME, "widgetId", cv);
       }
   }

    /**
     * Columns are found by name, so the SELECT * result works whatever the column order.
     */
    public static WidgetConfig cursorToWidgetConfig(Cursor cursor){
        WidgetConfig retVal = new WidgetConfig();

        retVal.widgetId = cursor.getLong(cursor.getColumnIndex("widgetId"));
        retVal.streamId = cursor.getLong(cursor.getColumnIndex("streamId"));
        retVal.streamType = cursor.getString(cursor.getColumnIndex("streamType"));
        retVal.updateFrequency = cursor.getLong(cursor.getColumnIndex("updateFrequency"));
        // The type stored through getRealType is restored through setType.
        retVal.setType(cursor.getInt(cursor.getColumnIndex("type")));

        // A null or invalid layout leaves the layout as new WidgetConfig() sets it.
        try {
            String layout = cursor.getString(cursor.getColumnIndex("layout"));
            if (layout != null) {
                retVal.setLayoutJson(new JSONObject(layout));
            }
        } catch (JSONException e) {
        }

        return retVal;
    }

    public static ContentValues widgetConfigToCV(WidgetConfig widgetConfig){
        ContentValues cv = new ContentValues();
        cv.put("widgetId", widgetConfig.widgetId);
        cv.put("streamId", widgetConfig.streamId);
        cv.put("streamType", widgetConfig.streamType);
        cv.put("type", widgetConfig.getRealType());
        cv.put("updateFrequency", widgetConfig.updateFrequency);
        JSONObject layout = widgetConfig.getLayoutJson();
        // Without a layout the column is not set and reads back as null.
        if (layout != null){
            cv.put("layout", layout.toString());
        }
        return cv;
    }
}
