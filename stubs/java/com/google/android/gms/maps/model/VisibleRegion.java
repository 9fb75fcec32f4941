/*
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion of the old Maps API, which no Maven
 * registry serves. Written from the app's calls: the latLngBounds field.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
