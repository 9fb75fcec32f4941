/*
 * Response wrapper that maps the JSON key photo onto a ClusterPost; the field stays null when the
 * key is absent.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterPost;

import org.codehaus.jackson.annotate.JsonProperty;

public class AddPhotoResponse {
    @JsonProperty("photo")
    ClusterPost photo;

    public ClusterPost getPhoto() {
        return photo;
    }

    public void setPhoto(ClusterPost photo) {
        this.photo = photo;
    }
}
