/*
 * Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils 0.4), written
 * from the app's calls (fragments/PhotoMapFragment.java) instead of the served jar, which needs the
 * full old Maps API. cluster() groups the items by distance at the camera's zoom, in the manner of
 * maps-utils' non-hierarchical distance-based algorithm: taken in the order added, each item not yet
 * grouped starts a cluster at its position, which takes every other ungrouped item within 100 pixels
 * of a 256-pixel world at that zoom (a square). The renderer gets the clusters at once (no
 * background task). A change of zoom clusters again; a marker click reaches the listeners.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private static final double MAX_DISTANCE_AT_ZOOM = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;
    private float clusteredZoom = Float.NaN;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.<Cluster<T>>emptySet());
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, (int) clusteredZoom) / 256;
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        List<T> ungrouped = new ArrayList<>(items);
        while (!ungrouped.isEmpty()) {
            T first = ungrouped.remove(0);
            StaticCluster<T> cluster = new StaticCluster<>(first);
            for (Iterator<T> it = ungrouped.iterator(); it.hasNext(); ) {
                T item = it.next();
                if (Math.abs(x(item.getPosition()) - x(first.getPosition())) <= span / 2
                        && Math.abs(y(item.getPosition()) - y(first.getPosition())) <= span / 2) {
                    cluster.items.add(item);
                    it.remove();
                }
            }
            clusters.add(cluster);
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
    }

    private static double x(LatLng position) {
        return position.longitude / 360 + 0.5;
    }

    private static double y(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return Math.max(0, Math.min(1, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        StaticCluster(T first) {
            position = first.getPosition();
            items.add(first);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }
    }
}
