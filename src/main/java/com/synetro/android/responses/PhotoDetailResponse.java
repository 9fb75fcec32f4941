/*
 * Holds a deserialized photo-detail reply: Jackson fills the post from the JSON key "photo" and
 * the user map from "users". The map is a LinkedHashMap, so its keys keep the order in which they
 * were read.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;

import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class PhotoDetailResponse {
    @JsonProperty("photo")
    private ClusterPost photo;

    @JsonProperty("users")
    LinkedHashMap<String, ClusterUser> users;

    public ClusterPost getPhoto() {
        return photo;
    }

    public void setPhoto(ClusterPost photo) {
        this.photo = photo;
    }

    public LinkedHashMap<String, ClusterUser> getUsers() {
        return users;
    }

    public void setUsers(LinkedHashMap<String, ClusterUser> users) {
        this.users = users;
    }
}
