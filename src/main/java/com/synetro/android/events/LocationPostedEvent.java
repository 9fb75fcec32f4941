/*
 * Mutable holder for a posted map location: a unique id, a LatLng, an accuracy and a zoom level,
 * each assigned through its own setter from the constructor.
 */
package com.synetro.android.events;

import com.google.android.gms.maps.model.LatLng;

public class LocationPostedEvent {

    private String uniqueId;

    private float zoomLevel;

    /**
     * LatLng comes from the Google Maps library; the reference is stored as given, null included.
     */
    private LatLng latLng;

    /**
     * Floats are stored without range checks, so negative or NaN values for accuracy or zoom pass
     * through unchanged.
     */
    private float accuracy;

    private String assetId;

    public LocationPostedEvent(String uniqueId, LatLng latLng, float accuracy, float zoomLevel) {
        this.setUniqueId(uniqueId);
        this.setLatLng(latLng);
        this.setAccuracy(accuracy);
        this.setZoomLevel(zoomLevel);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

}
