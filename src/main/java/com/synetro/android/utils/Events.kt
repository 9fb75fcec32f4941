/*
 * Sends named analytics events, some with a parameter bundle, through the application's
 * trackEventAlways; @JvmStatic lets Java call each one as a plain static method.
 */
package com.synetro.android.utils

import androidx.core.os.bundleOf
import com.crashlytics.android.Crashlytics
import com.synetro.android.application.ClusterApplication

object Events {
    @JvmStatic fun track(eventName: String) {
        ClusterApplication.getInstance().trackEventAlways(eventName)
    }

    @JvmStatic fun trackCameraProblem(step: String) {
        ClusterApplication.getInstance().trackEventAlways("camera_problem",
            bundleOf("step" to step)
        )
    }

    @JvmStatic fun trackLogoutFails(responseCode: String, responseString: String) {
        val params = bundleOf(
                "response_code" to responseCode,
                "response_string" to responseString
        )
        ClusterApplication.getInstance().trackEventAlways("logout_fails", params)
    }

    @JvmStatic fun trackUploadVideoProblem(reason: String, info: String) {
        val params = bundleOf(
                "reason" to reason,
                "info" to info
        )
        ClusterApplication.getInstance().trackEventAlways("upload_video_problem", params)
        // Besides the event, upload problems go to Crashlytics as a log line and as a non-fatal
        // exception whose cause message holds the parameter bundle's string form.
        Crashlytics.log("$reason - $info")
        Crashlytics.logException(Exception("$reason - $info", Throwable(params.toString())))
    }
}
