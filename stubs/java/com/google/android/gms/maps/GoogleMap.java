/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the old Maps API (getMap() era), which no
 * Maven registry serves. It draws nothing: it keeps the camera (so getCameraPosition and the
 * projection follow animateCamera), the markers added to it, and the listeners the app sets.
 * A camera move is reported to the OnCameraChangeListener from the main looper, the map counts as
 * loaded once its view has a size, and a tap on the view goes to the OnMarkerClickListener of the
 * topmost marker whose icon (anchored at its bottom centre) is under it.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera and the markers live only in memory here, and the camera changes solely through
 * animateCamera.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(event.getX(), event.getY());
                }
                // Every touch is consumed and only a lift counts as a tap, so drags and pinches do
                // not pan or zoom, as they would on the real map.
                return true;
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            handler.post(callback::onMapLoaded);
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top) {
                    v.removeOnLayoutChangeListener(this);
                    handler.post(callback::onMapLoaded);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // The new position is set at once, not animated as on the real map, so getCameraPosition
        // returns the target as soon as this call returns.
        final CameraPosition moved = update.apply(camera, view.getWidth(), view.getHeight());
        camera = moved;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers.keySet());
        markers.put(marker, options);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    private void tap(float x, float y) {
        Projection projection = getProjection();
        float density = view.getResources().getDisplayMetrics().density;
        List<Map.Entry<Marker, MarkerOptions>> entries = new ArrayList<>(markers.entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
            Marker marker = entries.get(i).getKey();
            Bitmap icon = entries.get(i).getValue().getIcon() == null ? null : entries.get(i).getValue().getIcon().getBitmap();
            float width = icon == null ? 26 * density : icon.getWidth();
            float height = icon == null ? 42 * density : icon.getHeight();
            Point anchor = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(x - anchor.x) <= width / 2 && y <= anchor.y && y >= anchor.y - height) {
                if (markerClickListener != null) {
                    // The returned boolean is ignored; in the library, a false return lets the map
                    // run its default marker behaviour, which does not happen here.
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }
}
