package com.synetro.android.utils;

import android.util.Log;

/**
 * Short logging calls under the app's tag.
 */
public class L {

    private static final String TAG = "Cluster";

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
