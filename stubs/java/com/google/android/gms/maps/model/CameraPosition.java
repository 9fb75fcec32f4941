/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of the old Maps API, which no Maven
 * registry serves. Written from the app's calls: the target and zoom fields.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
