/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesClient of old Play services
 * (before 7), which no Maven registry serves: base and basement 16 no longer have it. Written
 * from the app's calls: the two listener interfaces, and connect/disconnect/isConnected of the
 * PlusClient and LocationClient stand-ins. ConnectionResult is the real one from basement 16.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
