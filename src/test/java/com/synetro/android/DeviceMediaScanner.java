package com.synetro.android;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's media scanner, which Robolectric does not run (its own shadow only records the
 * paths): each scanned file becomes a row of the media store (DeviceMediaStore) and the caller's listener
 * hears of it on the scanner's own thread, as on a device.
 */
@Implements(MediaScannerConnection.class)
public class DeviceMediaScanner {

    @Implementation
    protected static void scanFile(final Context context, final String[] paths, final String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < paths.length; i++) {
                    boolean video = paths[i].endsWith(".mp4");
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, paths[i]);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypes != null ? mimeTypes[i] : video ? "video/mp4" : "image/jpeg");
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                    Uri uri = context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (callback != null) {
                        callback.onScanCompleted(paths[i], uri);
                    }
                }
            }
        }, "media-scanner").start();
    }
}
