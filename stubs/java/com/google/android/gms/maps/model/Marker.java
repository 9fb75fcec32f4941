/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the old Maps API, which no Maven registry
 * serves. The app receives markers only through GoogleMap.OnMarkerClickListener (ClusterManager);
 * GoogleMap.addMarker makes them and remove() takes them off that map.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final MarkerOptions options;
    private final Collection<Marker> owner;

    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void remove() {
        owner.remove(this);
    }
}
