/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the old Maps API, which no Maven
 * registry serves. Written from the app's calls: newLatLngZoom(LatLng, float) and
 * newLatLngBounds(LatLngBounds, int), which picks the centre and the largest zoom at which the
 * bounds fit in the map less the padding. Zoom stays within 2..21.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    private static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return new CameraPosition(latLng, clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                if (mapWidth == 0 || mapHeight == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                            + " Most likely, layout has not yet occured for the map view.");
                }
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                double fitX = Math.max(1, mapWidth - 2 * padding) / Projection.TILE_SIZE / (east - west);
                double fitY = Math.max(1, mapHeight - 2 * padding) / Projection.TILE_SIZE / (south - north);
                double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2);
                return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), clampZoom(zoom));
            }
        };
    }
}
