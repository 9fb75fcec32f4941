/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the old Maps API, which no
 * Maven registry serves. It keeps the bitmap, whose size the map uses to tell which marker a tap
 * hits (getBitmap is this stand-in's own accessor).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
