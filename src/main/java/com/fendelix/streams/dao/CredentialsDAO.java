/*
 * Stores one token and secret pair per stream id in a SQLite table, with table create and drop
 * plus read, replace and delete by id. Each method does nothing, or returns null, when no database
 * handle is held, except createTables when errors are not ignored. putCredential deletes any
 * existing row before inserting, so each id keeps at most one row. cursorToCredential and
 * credentialToCV convert between rows and Credential objects and rely on the column order of
 * SQL_TABLE_CREATE.
 */
package com.fendelix.streams.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fendelix.streams.model.Credential;

/**
 * CredentialsDAO provides methods for retrieval of saved Credentials
 * from the local database.
 */
public class CredentialsDAO extends AbstractBaseDAO {

    public final static String TABLE_NAME = "credentials";


    public CredentialsDAO(Context context, SQLiteDatabase db, String dbFilename) {
        super(context, db, dbFilename);
    }


    // definitions
    public static final String SQL_TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " "
            + "(streamId LONG PRIMARY KEY,"
            + "token VARCHAR(1024),"
            + "secret VARCHAR(1024)"
            + ");";

    public static final String SQL_TABLE_DROP =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static final String SQL_SELECT_BY_ID =
            "SELECT * FROM " + TABLE_NAME + " WHERE streamId = ?";

    public static final String SQL_DELETE_BY_ID =
            "DELETE FROM " + TABLE_NAME + " WHERE streamId = ?";


    @Override
    public void createTables(boolean ignoreErrors) {
        // A missing database is skipped here only when errors are ignored as well.
        if (db == null && ignoreErrors) return;

        try {
            db.execSQL(SQL_TABLE_CREATE);
        } catch (SQLException ex) {
            ex.printStackTrace();
            
            // Failures are always printed, and rethrown only when the caller asked to see errors.
            if (!ignoreErrors) {
                throw ex;
            }
        }
    }

    
    @Override
    public void dropTables() {
        if (db == null) return;

        db.execSQL(SQL_TABLE_DROP);
    }


    public Credential getCredential(long streamId) {
        Credential retVal = null;

        if (db == null) return retVal;

        // The id is bound as its decimal string, so 42 is passed as "42".
        Cursor cursor = db.rawQuery(SQL_SELECT_BY_ID, new String[]{"" + streamId});

        cursor.moveToFirst();

        // An empty result leaves the cursor after the last row, so an unknown id returns null.
        if (!cursor.isAfterLast()) {
            retVal = cursorToCredential(cursor);
        }

        cursor.close();

        return retVal;
    }


    public void putCredential(Credential en) {
        if (db == null)
            return;

        // Removing the old row first keeps streamId unique, so the insert below acts as a replace.
        deleteCredential(en.streamId);

        ContentValues cv = credentialToCV(en);

        db.insert(TABLE_NAME, "streamId", cv);
    }

    
    public void deleteCredential(long streamId) {
        if (db == null) return;

        // Any exception from the delete is swallowed, so putCredential goes on to insert either
        // way.
        try {
            db.execSQL(SQL_DELETE_BY_ID, new String[]{""+streamId});
        } catch (Exception ex) {
        }
    }


    // data handling
    static public Credential cursorToCredential(Cursor cursor) {
        Credential retVal = new Credential();

        // Columns are read by position, matching the order streamId, token, secret in the create
        // statement, which SELECT * returns.
        retVal.streamId = cursor.getLong(0);
        retVal.token = cursor.getString(1);
        retVal.secret = cursor.getString(2);

        return retVal;
    }


    static public ContentValues credentialToCV(Credential credential) {
        ContentValues cv = new ContentValues();

        cv.put("streamId", credential.streamId);
        cv.put("token", credential.token);
        cv.put("secret", credential.secret);

        return cv;
    }


}
