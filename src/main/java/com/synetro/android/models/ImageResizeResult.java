/*
 * Pairs a resized bitmap with the source image's EXIF tags, kept as name/value strings.
 */
package com.synetro.android.models;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ImageResizeResult {

    private Bitmap bitmap;
    /**
     * Starts as an empty map, so the bitmap-only constructor yields no tags rather than null. The
     * two-argument constructor replaces it with whatever is passed, including null.
     */
    private Map<String, String> originalExifData = new HashMap<String, String>();

    public ImageResizeResult(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public ImageResizeResult(Bitmap bitmap, Map<String, String> originalExifData) {
        setBitmap(bitmap);
        setOriginalExifData(originalExifData);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Map<String, String> getOriginalExifData() {
        return originalExifData;
    }

    public void setOriginalExifData(Map<String, String> originalExifData) {
        this.originalExifData = originalExifData;
    }
}
