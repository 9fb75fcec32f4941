/*
 * Receives GCM intents on a worker thread, turns data messages into a status-bar notification, and
 * then releases the wake lock held by the broadcast receiver. A payload carrying an enhanced_json
 * extra is parsed into NotificationData. When that data has photo URLs, it becomes an expanded
 * notification whose photos Picasso loads later; any other payload becomes a plain big-text
 * notification. On the enhanced path, title, message, cluster id and the NotificationManager
 * travel from sendNotification to launchNotification through instance fields. The final notify
 * runs on a Handler created in onCreate.
 */
package com.synetro.android.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.models.NotificationData;
import com.synetro.android.receivers.GcmBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class GcmIntentService extends IntentService{

    private static final String TAG = GcmIntentService.class.getName();
    /**
     * Every notification, simple or enhanced, and every Picasso image update is posted under this
     * one id, so each new message replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    /**
     * Keys read from the GCM extras bundle.
     */
    private static final String CLUSTER_ID = "cluster_id";
    private static final String NOTIFICATION_MESSAGE = "message";
    private static final String NOTIFICATION_TYPE = "type";
    private static final String TITLE = "title";
    private static final String PHOTO_ID = "photo_id";
    private static final String ENHANCED_JSON = "enhanced_json";
	private Handler handler;
	
	private String message;
	private String title;
	
	private String clusterId;
    
    private Bitmap photo1 = null;
    private Bitmap photo2 = null;
    private Bitmap photo3 = null;
    private int imageFetches = 0;
    private int totalPhotos = 0;
    

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs on the main thread, so this Handler posts to the main looper rather than
    	// to the worker thread that runs onHandleIntent.
    	handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty extras and non-message types such as deleted or send-error events post nothing,
        // but the wake lock is still released below.
        if (extras != null && !extras.isEmpty()) {
            // Only regular GCM messages are turned into notifications.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
            	sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {
        // Stored in a field because the Runnable posted by launchNotification calls notify on it
        // after this method returns.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        clusterId = extras.getString(CLUSTER_ID);
        message = extras.getString(NOTIFICATION_MESSAGE);
        extras.getString(NOTIFICATION_TYPE);
        title = extras.getString(TITLE);
        // The enhanced path is taken only when the JSON string is present. If parsing fails or the
        // data has no photo URLs, no notification is posted at all.
        if(extras.containsKey(ENHANCED_JSON) && extras.getString(ENHANCED_JSON) != null) {
	        String results = extras.getString(ENHANCED_JSON);
	        NotificationData data = null;
			try {
		    	ObjectMapper mapper = new ObjectMapper();
				// Ignoring unknown properties lets the payload carry JSON fields that
				// NotificationData does not declare without the parse failing.
				mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				data = mapper.readValue(results, NotificationData.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(data != null && data.getPhotoUrls() != null) {
				launchNotification(data.getPhotoUrls());
			} 
        } else {
        	// Without enhanced_json, a text-only notification is built from the same extras.
        	sendSimpleNotification(extras);
        }
    }
    
    // Put the message into a notification and post it.
    private void sendSimpleNotification(Bundle extras) {
    	mNotificationManager = (NotificationManager)
    			this.getSystemService(Context.NOTIFICATION_SERVICE);
    	String clusterID = extras.getString(CLUSTER_ID);
    	extras.getString(PHOTO_ID);
    	String notificationMessage = extras.getString(NOTIFICATION_MESSAGE);
    	extras.getString(NOTIFICATION_TYPE);
    	String notificationTitle = extras.getString(TITLE);
    	
    	// A missing title falls back to a fixed label, but a missing message is passed through as
    	// null.
    	if(notificationTitle == null) {
    		notificationTitle = "Cluster";
    	} 
    	
    	// Current millis truncated to int gives each PendingIntent its own request code. Because
    	// flags are 0, reusing a code would return an earlier PendingIntent still holding the old
    	// cluster_id extra.
    	int intentId = (int) System.currentTimeMillis();

    	Intent gotoIntent = new Intent(this, ClustersActivity.class);
    	gotoIntent.putExtra("should_start_cluster_detail", true);
    	gotoIntent.putExtra("cluster_id", clusterID);
      	// NEW_TASK is needed to start an activity from a service context. TASK_ON_HOME makes Back
      	// from that task return to the home screen.
      	gotoIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
      	gotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	PendingIntent contentIntent = PendingIntent.getActivity(this, intentId, gotoIntent, 0);
    	
    	NotificationCompat.Builder mBuilder =
    			new NotificationCompat.Builder(this)
    			.setSmallIcon(R.drawable.ic_notification_icon)
    			.setContentTitle(notificationTitle)
    			.setAutoCancel(true)
    			.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
    			.setContentText(notificationMessage);

    	mBuilder.setContentIntent(contentIntent);
    	mNotificationManager.notify(
    			NOTIFICATION_ID,
    			mBuilder.build());
    }
    
    @SuppressLint("NewApi")
    private void launchNotification(final ArrayList<String> photoUrls){
		// The time text shown in the expanded layout is formatted with strftime codes, so 3:07 in
		// the afternoon renders as " 3:07 PM", with a space-padded hour.
		Time now = new Time();
		now.setToNow();
		String time = now.format("%l:%M %p");
		
		// The expanded layout carries the title, message, time and up to three photo slots, and it
		// is attached as bigContentView after build.
		final RemoteViews bigViews = new RemoteViews(this.getPackageName(), R.layout.notification_big_view);
		bigViews.setTextViewText(R.id.notification_title, title);
		bigViews.setTextViewText(R.id.notification_text, message);
		bigViews.setTextViewText(R.id.notification_time, time);
		
		NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(message);
		
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setStyle(textStyle);
        mBuilder.setAutoCancel(true);
    	// The request code and launch intent follow the same scheme as sendSimpleNotification, but
    	// use the clusterId field set by sendNotification.
    	int intentId = (int) System.currentTimeMillis();


    	Intent gotoIntent = new Intent(this, ClustersActivity.class);
    	gotoIntent.putExtra("should_start_cluster_detail", true);
    	gotoIntent.putExtra("cluster_id", clusterId);
      	gotoIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
      	gotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 
    	
    	PendingIntent contentIntent = PendingIntent.getActivity(this, intentId, gotoIntent, 0);
    	
        mBuilder.setContentIntent(contentIntent);
    	final Notification notification = mBuilder.build();
    	// bigContentView is a field added in API 16, which is why the method carries the NewApi
    	// suppression.
    	notification.bigContentView = bigViews;
    	// Posted to the main thread because Picasso requires into() to be called there. Each
    	// into() re-notifies with id 1 and this notification once its image is loaded.
    	handler.post(new Runnable() {
			@Override
			public void run() {
				if(photoUrls != null && photoUrls.size() > 0) {
					// Unused photo slots are hidden. With one URL, photo2 and photo3 are gone;
					// with two, only photo3 is gone. Three or more fill all three slots, so with
					// five URLs the last two are ignored.
					switch(photoUrls.size()) {
					case 1:

						Picasso.with(getApplicationContext())
						.load(photoUrls.get(0))
						.into(bigViews, R.id.photo1, 1, notification);
						bigViews.setViewVisibility(R.id.photo2, View.GONE);
						bigViews.setViewVisibility(R.id.photo3, View.GONE);
						break;
					case 2:
						Picasso.with(getApplicationContext())
						.load(photoUrls.get(0))
						.into(bigViews, R.id.photo1, 1, notification);
						Picasso.with(getApplicationContext())
						.load(photoUrls.get(1))
						.into(bigViews, R.id.photo2, 1, notification);
						bigViews.setViewVisibility(R.id.photo3, View.GONE);
						break;
					default:
						Picasso.with(getApplicationContext())
						.load(photoUrls.get(0))
						.into(bigViews, R.id.photo1, 1, notification);
						Picasso.with(getApplicationContext())
						.load(photoUrls.get(1))
						.into(bigViews, R.id.photo2, 1, notification);
						Picasso.with(getApplicationContext())
						.load(photoUrls.get(2))
						.into(bigViews, R.id.photo3, 1, notification);
						break;
					}
				}
		    	// Shown immediately with text only; the photos appear as Picasso's loads complete
		    	// and re-post under the same id.
		    	mNotificationManager.notify(NOTIFICATION_ID, notification);
			}
    	});
    }
    
}
