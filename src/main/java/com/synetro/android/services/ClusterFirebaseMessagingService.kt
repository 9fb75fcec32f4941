/*
 * Turns incoming push messages into notifications that open ClustersActivity on a given cluster,
 * and registers the device's push token with the server. onMessageReceived reads the title,
 * message and cluster id from the data payload. It then posts either a plain big-text notification
 * or, when enhanced_json carries photo URLs, a custom expanded layout whose photos Glide fills in
 * later. Photo loading runs on the main looper through the handler built in onCreate, so onCreate
 * must run before any message is handled. New tokens go through registerToken, which also records
 * the token and its send state in Prefs.
 */
package com.synetro.android.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.text.format.Time
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.bumptech.glide.request.target.NotificationTarget
import com.synetro.android.R
import com.synetro.android.activities.ClustersActivity
import com.synetro.android.api.ApiRequest
import com.synetro.android.api.RegisterPushNotificationsRequest
import com.synetro.android.application.ClusterApplication
import com.synetro.android.responses.ApiResponse
import com.synetro.android.utils.Prefs
import com.synetro.android.utils.GlideApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ClusterFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Gson fills this by reflection and ignores Kotlin nullability, so photoUrls can arrive null
     * when photo_urls is absent from the JSON; that is why the caller checks it for null.
     */
    data class EnhancedNotification(@SerializedName("photo_urls") val photoUrls: Array<String>)

    /**
     * Main-thread handler; the Glide requests and the final notify of the photo notification are
     * posted through it.
     */
    private lateinit var handler: Handler

    override fun onCreate() {
        super.onCreate()
        handler = Handler(Looper.getMainLooper())
    }

    override fun onNewToken(token: String) {
        registerToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // When the application reports that notifications should not be shown, the message is
        // dropped entirely and nothing is logged or posted.
        if (ClusterApplication.getInstance().shouldShowNotification()) {

            Log.d("FCM", "${message.data}")

            message.data.let {
                // A missing title falls back to "Cluster", but a missing message or cluster_id
                // means no notification is shown at all.
                val title = it[TITLE] ?: "Cluster"
                val notificationMessage = it[NOTIFICATION_MESSAGE]
                val clusterId = it[CLUSTER_ID]

                if (notificationMessage != null && clusterId != null) {
                    if (it.containsKey(ENHANCED_JSON)) {
                        // A malformed enhanced_json, or one without photo_urls, falls back to a
                        // simple notification.
                        val enhancedNotification = try {
                            Gson().fromJson(it[ENHANCED_JSON], EnhancedNotification::class.java)
                        } catch (e: Exception) {
                            null
                        }
                        val photoUrls: Array<String>? = enhancedNotification?.photoUrls
                        if (photoUrls != null) {
                            sendNotification(title, notificationMessage, photoUrls, clusterId)
                        } else {
                            sendSimpleNotification(title, notificationMessage, clusterId)
                        }
                    } else {
                        sendSimpleNotification(title, notificationMessage, clusterId)
                    }
                }
            }
        }
    }

    /**
     * Builds an expanded custom view with the title, the text and the current time, and shows up
     * to three photos from images, one per photo slot. The notification is posted right away under
     * NOTIFICATION_ID. Each NotificationTarget later sets its bitmap into remoteView and re-posts
     * under the same id, so photos appear as they load. Because the id is fixed, a later photo
     * notification replaces the earlier one.
     */
    @SuppressLint("NewApi")
    private fun sendNotification(title: String, message: String, images: Array<String>, clusterId: String) {
        val channelId = getString(R.string.default_notification_channel_id)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val style = NotificationCompat.DecoratedCustomViewStyle()
        val notificationBuilder = NotificationCompat.Builder(this@ClusterFirebaseMessagingService, channelId)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(defaultSoundUri)
                .setStyle(style)

        val time = Time()
        time.setToNow()

        // %l gives the hour on a 12-hour clock, padded with a space rather than a zero, so 15:07
        // formats as 3:07 PM.
        val timeString = time.format("%l:%M %p")
        val remoteView = RemoteViews(packageName, R.layout.notification_big_view)
        remoteView.setTextViewText(R.id.notification_title, title)
        remoteView.setTextViewText(R.id.notification_text, message)
        remoteView.setTextViewText(R.id.notification_time, timeString)
        notificationBuilder.setCustomBigContentView(remoteView)

        // Create notification specific intent

        val requestCode = System.currentTimeMillis().toInt()
        // The request code is the current time in milliseconds truncated to an Int, so it can be
        // negative; a fresh code for each notification keeps each PendingIntent distinct, so its
        // cluster_id extra is not shared with an earlier notification's intent.
        val intent = Intent(this, ClustersActivity::class.java)
        intent.putExtra("should_start_cluster_detail", true)
        intent.putExtra("cluster_id", clusterId)
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, requestCode, intent, 0))

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves the existing channel in place, so
            // repeating the call for every notification does not reset it.
            notificationManager.createNotificationChannel(createNotificationChannel(channelId))
        }

        // Built before the post so that every NotificationTarget receives the same Notification
        // object to re-post when its bitmap arrives.
        val notification = notificationBuilder.build()

        // Glide requests are started from the main looper. With an empty image list the
        // notification is posted without photos.
        handler.post {
            if (images.isNotEmpty()) {
                Log.d("FCM", "Images is not empty")
                // Only three slots exist. With five URLs the last two are ignored; with two,
                // photo1 and photo2 are made visible and photo3 is set to GONE.
                val photoIds = arrayOf(R.id.photo1, R.id.photo2, R.id.photo3)
                for ((index, photoId) in photoIds.withIndex()) {
                    if (images.getOrNull(index) != null) {
                        remoteView.setViewVisibility(photoId, View.VISIBLE)
                        GlideApp.with(this@ClusterFirebaseMessagingService)
                                .asBitmap()
                                .load(images[index])
                                .into(NotificationTarget(this@ClusterFirebaseMessagingService, photoId, remoteView, notification, NOTIFICATION_ID))
                    } else {
                        remoteView.setViewVisibility(photoId, View.GONE)
                    }
                }
            }
            // Posts at once, before any bitmap has finished loading; the Glide targets re-notify
            // with the same id as each image arrives.
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Plain text notification showing the whole message in big-text style. It always uses id 0, so
     * it replaces only the previous simple notification and never the photo notification, which
     * uses id 1.
     */
    private fun sendSimpleNotification(title: String, message: String, clusterId: String) {
        val channelId = getString(R.string.default_notification_channel_id)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val style = NotificationCompat.BigTextStyle()
                .bigText(message)

        val notificationBuilder = NotificationCompat.Builder(this@ClusterFirebaseMessagingService, channelId)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setStyle(style)

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(createNotificationChannel(channelId))
        }

        // Create notification specific intent

        val requestCode = System.currentTimeMillis().toInt()
        val intent = Intent(this, ClustersActivity::class.java)
        intent.putExtra("should_start_cluster_detail", true)
        intent.putExtra("cluster_id", clusterId)
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, requestCode, intent, 0))
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Channel named "Cluster" with default importance; both callers reach it only on Oreo or later
     * because they check the SDK version first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String): NotificationChannel {
        return NotificationChannel(channelId,
                "Cluster",
                NotificationManager.IMPORTANCE_DEFAULT)
    }

    /**
     * Keys read from the message's data map, plus the fixed id shared by the photo notification
     * and its Glide targets.
     */
    companion object {
        val TITLE = "title"
        val NOTIFICATION_MESSAGE = "message"
        val CLUSTER_ID = "cluster_id"
        val ENHANCED_JSON = "enhanced_json"
        val NOTIFICATION_TYPE = "TYPE"
        val PHOTO_ID = "photo_id"
        val NOTIFICATION_ID = 1

        /**
         * The host's push token goes to the server and is kept as fcm_token; once registered it is
         * also kept as registration_id, which log-out unregisters (leaving fcm_sent false). While
         * fcm_sent is false (refused before sign-in, or after log-out) ClustersActivity sends the
         * kept token once a user is signed in.
         */
        @JvmStatic
        fun registerToken(token: String) {
            // The token is stored before the request is made, so it is kept even when the
            // registration fails and can be sent again later.
            val prefs = Prefs(ClusterApplication.getInstance())
            prefs.setFcmToken(token)
            RegisterPushNotificationsRequest(token).post(object : ApiRequest.ApiResponseListener {
                override fun onSuccess(result: ApiResponse) {
                    // commit writes the preference synchronously on whichever thread runs this
                    // listener.
                    ClusterApplication.getInstance().applicationPreferences.edit().putString("registration_id", token).commit()
                    prefs.setFcmSent(true)
                }

                override fun onFailure(result: ApiResponse) {
                    // Any failure marks the token as not yet sent.
                    prefs.setFcmSent(false)
                }
            })
        }
    }

}
