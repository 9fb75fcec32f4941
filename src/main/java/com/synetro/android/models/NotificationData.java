package com.synetro.android.models;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The enhanced_json part of a push message: the photos to show in the notification.
 */
public class NotificationData {

    @JsonProperty("photo_urls") private ArrayList<String> photoUrls;

    public ArrayList<String> getPhotoUrls() {
        return photoUrls;
    }

    public void setPhotoUrls(ArrayList<String> photoUrls) {
        this.photoUrls = photoUrls;
    }
}
