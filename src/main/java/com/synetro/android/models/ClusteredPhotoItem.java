/*
 * Wraps a ClusterPost as an item for the Google Maps clustering utility, along with a marker
 * bitmap the caller can attach later.
 */
package com.synetro.android.models;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ClusteredPhotoItem implements ClusterItem {

    private final LatLng position;
    private ClusterPost clusterPost;
    private Bitmap markerBitmap;

    /**
     * The position is fixed here from the post's location, or (0, 0) when the post has none. A
     * later setClusterPost does not move it, and support must not be null.
     */
    public ClusteredPhotoItem(ClusterPost support) {
        this.setClusterPost(support);
        double latitude = 0.0, longitue = 0.0;
        if (support.getLocation() != null) {
            latitude = support.getLocation().getLatitude();
            longitue = support.getLocation().getLongitude();
        }
        this.position = new LatLng(latitude, longitue);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public ClusterPost getClusterPost() {
        return clusterPost;
    }

    public void setClusterPost(ClusterPost clusterPost) {
        this.clusterPost = clusterPost;
    }

    public Bitmap getMarkerBitmap() {
        return markerBitmap;
    }

    public void setMarkerBitmap(Bitmap markerBitmap) {
        this.markerBitmap = markerBitmap;
    }
}
