/*
 * Builds a feedback email and hands it to whichever app the user picks. The subject joins the
 * feedback title with the app version, and the body puts the device model and OS release before
 * any caller text. The send intent is then wrapped in a chooser.
 */
package com.synetro.android.feedback

import android.content.Context
import android.content.Intent
import android.os.Build
import com.synetro.android.R
import com.synetro.android.application.ClusterApplication

object FeedbackUtil {

    private val FEEDBACK_EMAIL = "support@feedback.example"

    @JvmStatic
    @JvmOverloads
    fun sendEmail(context: Context, data: String = "") {
        val subject = context.resources.getString(R.string.cluster_feedback) + " - " +
                context.resources.getString(R.string.cluster_version,
                        ClusterApplication.getClusterVersionNumber())
        // The body opens with a bracketed device line such as "[MODEL - RELEASE]", then a blank
        // line, then data, which is empty unless the caller supplies it.
        val information = "[" + Build.MODEL + " - " + Build.VERSION.RELEASE + "]\n\n" + data

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_EMAIL))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, information)
        // The message/rfc822 MIME type narrows the matching apps toward email clients.
        intent.type = "message/rfc822"

        // The chooser shows the app picker each time instead of going straight to a default
        // handler.
        context.startActivity(
                Intent.createChooser(intent, context.resources.getString(R.string.cluster_feedback)))
    }
}
