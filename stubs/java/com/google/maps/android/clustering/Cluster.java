/*
 * Stand-in for com.google.maps.android.clustering.Cluster (android-maps-utils 0.4), written from the
 * app's calls (getItems) instead of the served jar, which needs the full old Maps API.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();
}
