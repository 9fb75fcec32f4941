/*
 * Holds a deserialized reply listing unfinished cluster photos: Jackson reads the JSON array
 * "photos" into unfinishedPhotos and the object "users" into a LinkedHashMap that keeps its keys
 * in reading order. The getters hand back the stored instances themselves.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class UnfinishedClusterPhotosResponse {
    @JsonProperty("photos")
    private ArrayList<ClusterPost> unfinishedPhotos;

    @JsonProperty("users")
    private LinkedHashMap<String, ClusterUser> users;

    public ArrayList<ClusterPost> getUnfinishedPhotos() {
        return unfinishedPhotos;
    }

    public void setUnfinishedPhotos(ArrayList<ClusterPost> unfinishedPhotos) {
        this.unfinishedPhotos = unfinishedPhotos;
    }

    public LinkedHashMap<String, ClusterUser> getUsers() {
        return users;
    }

    public void setUsers(LinkedHashMap<String, ClusterUser> users) {
        this.users = users;
    }
}
