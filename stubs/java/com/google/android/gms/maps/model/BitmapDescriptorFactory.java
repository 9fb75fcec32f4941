/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the old Maps API, which
 * no Maven registry serves. Written from the app's call: fromBitmap(Bitmap).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
