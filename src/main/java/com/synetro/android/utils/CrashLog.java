package com.synetro.android.utils;

import com.crashlytics.android.Crashlytics;

/**
 * Breadcrumbs for crash reports: formats the message and adds it to the Crashlytics log, which
 * is sent with the next crash.
 */
public class CrashLog {

    public static void log(String format, Object... args) {
        Crashlytics.log(String.format(format, args));
    }
}
