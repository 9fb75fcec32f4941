package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The flag a user put on a photo, as returned by the flag request.
 */
public class ClusterPhotoFlag {

    @JsonProperty("id") private String id;
    @JsonProperty("userId") private String userId;
    @JsonProperty("photoId") private String photoId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }
}
