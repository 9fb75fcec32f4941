/*
 * Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils 0.4). The served
 * 0.4.3 jar needs about 115 members of the Maps API, whose old version is itself a stand-in here,
 * so the clustering classes the app calls are written from its calls instead.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
