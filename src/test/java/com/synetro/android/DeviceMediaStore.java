package com.synetro.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the device's media store (the provider behind MediaStore, authority "media"), which
 * Robolectric does not have: the photos and videos on the test "phone", one row each in an SQLite table,
 * queried as the platform's provider queries them (SQLiteQueryBuilder, so a selection is wrapped in
 * parentheses). Serves content://media/external/images/media[/id] and .../video/media[/id].
 */
public class DeviceMediaStore extends ContentProvider {

    /**
     * Both tables share this column list, and video adds duration after it; AUTOINCREMENT gives
     * each inserted row a fresh _id, which insert returns inside the uri.
     */
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, "
            + "bucket_display_name TEXT, mime_type TEXT, datetaken INTEGER, date_modified INTEGER, width INTEGER, "
            + "height INTEGER, latitude REAL, longitude REAL, orientation INTEGER";

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so every provider instance starts with empty
        // tables and keeps nothing once it is gone.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE images (" + COLUMNS + ")");
        database.execSQL("CREATE TABLE video (" + COLUMNS + ", duration INTEGER)");
        return true;
    }

    /** "images" or "video", from content://media/external/images/media... */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !segments.get(2).equals("media")) {
            throw new IllegalArgumentException("Unknown media uri " + uri);
        }
        return segments.get(1);
    }

    private static String id(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // For .../images/media/7 this gives "7"; any segments after the fourth are ignored.
        return segments.size() > 3 ? segments.get(3) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        String id = id(uri);
        if (id != null) {
            // Example: selection "mime_type = ?" with args {"image/jpeg"} on .../media/7 becomes
            // "(mime_type = ?) AND _id = ?" with {"image/jpeg", "7"}; the parentheses keep an OR
            // in the caller's selection from escaping the id test.
            selection = selection == null || selection.isEmpty() ? "_id = ?" : "(" + selection + ") AND _id = ?";
            String[] args = selectionArgs == null ? new String[0] : selectionArgs;
            selectionArgs = Arrays.copyOf(args, args.length + 1);
            selectionArgs[args.length] = id;
        }
        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        String id = id(uri);
        // A uri without an id gets null, not a directory type.
        if (id == null) {
            return null;
        }
        try (Cursor cursor = database.query(table(uri), new String[] {MediaStore.MediaColumns.MIME_TYPE}, "_id = ?",
                new String[] {id}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // delete and update ignore any id segment and act on the selection alone, so a null
        // selection touches every row of the table.
        return database.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(table(uri), values, selection, selectionArgs);
    }
}
