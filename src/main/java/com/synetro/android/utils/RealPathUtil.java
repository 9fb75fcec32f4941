package com.synetro.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns content Uris into file paths through the MediaStore.
 */
public class RealPathUtil {

    /**
     * The file path (the MediaStore _data column) of the content the Uri points to, selected by
     * the optional selection and its arguments; null when the provider has no such row or column.
     * A file:// Uri gives its own path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        final String column = MediaStore.MediaColumns.DATA;
        final String[] projection = { column };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
