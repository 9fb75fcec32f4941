/*
 * Stand-in for com.google.android.gms.maps.Projection of the old Maps API, which no Maven registry
 * serves. Written from the app's call getVisibleRegion(); the screen conversions serve it and the
 * map's tap handling. Web Mercator: at zoom z the world is 256 * 2^z pixels wide, centred on the
 * camera target in a view of the map's size.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.max(0, Math.min(1, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    }

    static LatLng latLng(double x, double y) {
        x = Math.max(0, Math.min(1 - 1e-12, x));
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSize();
        return new Point(
                (int) Math.round((x(location.longitude) - x(camera.target.longitude)) * size + width / 2.0),
                (int) Math.round((y(location.latitude) - y(camera.target.latitude)) * size + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize();
        return latLng(x(camera.target.longitude) + (point.x - width / 2.0) / size,
                y(camera.target.latitude) + (point.y - height / 2.0) / size);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
