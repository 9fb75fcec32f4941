/*
 * Stand-in for com.google.android.gms.location.LocationClient of old Play services, which no Maven
 * registry serves (play-services-location 16 no longer has it). connect() reports onConnected from
 * the main looper (unless disconnect() came first); getLastLocation() returns the newest last known
 * location of android.location.LocationManager's enabled providers, or null.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private boolean connecting;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    @Override
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException noPermission) {
                // Without the location permission there is no last location.
            }
        }
        return newest;
    }
}
