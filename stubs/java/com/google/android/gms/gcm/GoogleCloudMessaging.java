/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging, which no Maven registry serves
 * (play-services-gcm has no served version). Written from the app's calls
 * (services/GcmIntentService.java): getInstance, getMessageType and MESSAGE_TYPE_MESSAGE. A GCM
 * receive intent carries its type in the "message_type" extra; without it, it is a plain message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The message type of a received GCM intent, or null for any other intent. */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
