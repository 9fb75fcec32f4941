/*
 * Stand-in for com.crashlytics.android.Crashlytics 1.x, which no Maven registry serves (crash
 * reporting is a remote service). Written from the app's calls (activities/IntroActivity.java,
 * utils/Events.kt): start, log and logException write to android.util.Log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }
}
