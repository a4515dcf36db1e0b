/*
 * Serves search suggestions to the platform search framework: query accepts only suggestion URIs
 * and normalises the first selection argument, then getCursor fetches JSON from the search URL
 * built by URLBuilder and turns its tag and feed stream entries into rows. Each row has an id, a
 * title, a description and intent data asking the app to add that stream by id and type. Insert,
 * update and delete change nothing, and getType returns null.
 */
package com.fendelix.streams;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProvider extends ContentProvider {
        public static final int SEARCH_SUGGEST = 2;
        private static final String AUTHORITY = ".SearchProvider";
        private static final int SEARCH_WORDS = 0;
        private static final int GET_WORD = 1;
        private static final int REFRESH_SHORTCUT = 3;
        /**
         * Dictionary and shortcut refresh paths are registered, but query handles only the
         * suggestion code; every other match yields a null cursor.
         */
        private static final UriMatcher sURIMatcher = buildUriMatcher();
        /**
         * Row layout for suggestions; the value order in each addRow call in getCursor must match
         * this column order.
         */
        private static final String[] COLUMNS ={ 
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        };

/**
 * @see android.content.ContentProvider#onCreate()
 */
        @Override
        public boolean onCreate() {
                return false;
        }

        private static UriMatcher buildUriMatcher() {
                UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
                matcher.addURI(AUTHORITY, "dictionary", SEARCH_WORDS);
                matcher.addURI(AUTHORITY, "dictionary/#", GET_WORD);
                matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
                matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
                matcher.addURI(AUTHORITY,SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
                matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT+ "/*", REFRESH_SHORTCUT);
                return matcher;
        }

/**
 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
 */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
                Cursor cursor = null;
                switch (sURIMatcher.match(uri)) {
                case SEARCH_SUGGEST:
                        // Only selectionArgs[0] is used as the search text; a null array is
                        // rejected with an exception.
                        if (selectionArgs == null) {
                          throw new IllegalArgumentException(
                              "selectionArgs must be provided for the Uri: " + uri);
                        }
                        cursor = getSuggestions(selectionArgs[0], projection);
                        break;
                }

                return cursor;
        }

/**
 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
 */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
                return null;
        }

/**
 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
 */
        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
                return 0;
        }

/**
 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
 */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
        }

/**
 * @see android.content.ContentProvider#getType(android.net.Uri)
 */
        @Override
        public String getType(Uri uri) {
                return null;
        }

/**
 * A null query becomes empty, which getCursor turns into a null cursor; otherwise case and
 * surrounding spaces are removed, so "  Jazz " searches as "jazz". The projection is not used.
 */
private Cursor getSuggestions(String query1, String[] projection) {
        //fetches suggestions for the normalised search string
        if (query1 == null)
            query1 = "";
        else
            query1 = query1.toLowerCase().trim();
        return getCursor(query1);

}

private Cursor getCursor(String search1)
{
    if(search1.equals("")) return null;
    JSONArray JSAstreams = null;
    try{
    URL rssUrl = new URL(URLBuilder.searchURL(search1));
    rssUrl.openConnection(); 
    // The whole body is read one byte at a time into a buffer and then decoded with the platform
    // default charset.
    InputStream inputStream = (InputStream)rssUrl.getContent();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    int result = inputStream.read();
    while(result != -1) {
      byte byteData = (byte) result;
      buf.write(byteData);
      result = inputStream.read();
    }
    JSONObject JSSearch = new JSONObject(buf.toString());
    // Rows are built only when the top-level object has more than two keys; with two or fewer,
    // JSAstreams stays null and the method returns null.
    if (JSSearch!=null&&JSSearch.length()>2)
    {
        // Created before the entries are parsed, so a JSONException partway through keeps the
        // entries already added, and those still become rows below.
        JSAstreams = new JSONArray();
        if (!JSSearch.isNull("tagstreams"))
            for(int i=0;i<JSSearch.getJSONArray("tagstreams").length();i++)
            {
                JSONObject data1 = JSSearch.getJSONArray("tagstreams").getJSONObject(i);
                // Tag entries need a value and an id; a missing or empty description is replaced
                // by a string resource.
                if (!data1.isNull("value")&&!data1.isNull("id")){
                    JSONObject r=new JSONObject();
                    r.put("title", data1.getString("value"));
                    r.put("type", "tag");
                    r.put("id", data1.getString("id"));
                    if(!data1.isNull("description")&&!data1.getString("description").equals(""))
                        r.put("description", data1.getString("description"));
                    else 
                        r.put("description", getContext().getString(R.string.stream_name_curated_fendelix));
                    JSAstreams.put(r);
                }
            }
        if (!JSSearch.isNull("feedstreams"))
            for(int i=0;i<JSSearch.getJSONArray("feedstreams").length();i++)
            {
                JSONObject data2 = JSSearch.getJSONArray("feedstreams").getJSONObject(i);
                // Feed entries need a name and an id; a missing description becomes an empty
                // string.
                if (!data2.isNull("name")&&!data2.isNull("id")){
                    JSONObject r=new JSONObject();
                    r.put("title", data2.getString("name"));
                    r.put("type", "feed");
                    r.put("id", data2.getString("id"));
                        if(!data2.isNull("description"))
                            r.put("description", data2.getString("description"));
                        else 
                            r.put("description", "");
                    JSAstreams.put(r);
                }
            }
    }
    }catch (MalformedURLException e){e.printStackTrace();}
    catch (IOException e) {e.printStackTrace();}
    catch (JSONException e1) {}
    // An empty list still yields an empty cursor rather than null.
    if (JSAstreams!=null)
    {
        try {
            MatrixCursor cur = new MatrixCursor(COLUMNS);
            // Row ids count from 0 in order of addition; a tag entry with value new_york and id 42
            // becomes row 0 with title "new york" and intent data ending in add?id=42&type=tag.
            int counter=0;
            for(int i=0;i<JSAstreams.length();i++)
            {
                JSONObject r=JSAstreams.getJSONObject(i);
                if (r!=null&&r.has("title"))
                cur.addRow(new Object[] {counter++, r.getString("title").replaceAll("_"," "), 
                                r.getString("description"), 
                                "fendelix://streamstore/add?id=" + r.getString("id") + "&type=" + r.getString("type")});    
            }
            // A JSONException while building rows discards the cursor and falls through to return
            // null.
            return cur;}catch(JSONException ex){}
    }
    return null;
}
}
