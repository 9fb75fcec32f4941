/*
 * Stand-in for com.google.android.gms.plus.PlusClient of old Play services, which no Maven registry
 * serves (play-services-plus 6.5.87 and 16 are not served). Google+ sign-in is a Google service and
 * is not rebuilt: connect() never connects, it reports ConnectionResult.SERVICE_MISSING (no
 * resolution) to the OnConnectionFailedListener from the main looper, unless disconnect() came first.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient implements GooglePlayServicesClient {

    private final OnConnectionFailedListener connectionFailedListener;
    private boolean connecting;

    PlusClient(OnConnectionFailedListener connectionFailedListener) {
        this.connectionFailedListener = connectionFailedListener;
    }

    @Override
    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        });
    }

    @Override
    public void disconnect() {
        connecting = false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    /** No account is ever chosen here, so there is none to clear. */
    public void clearDefaultAccount() {
    }

    public String getAccountName() {
        throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
    }

    public static class Builder {
        private final OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                       OnConnectionFailedListener connectionFailedListener) {
            this.connectionFailedListener = connectionFailedListener;
        }

        public PlusClient build() {
            return new PlusClient(connectionFailedListener);
        }
    }
}
