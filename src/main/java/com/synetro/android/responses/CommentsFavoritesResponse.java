/*
 * Response body of a photo's comments and favorites as Jackson parses it: comments and favorites
 * carry only user ids, and the users map resolves those ids to ClusterUser objects.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.models.Favorite;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Comments and favorites of one photo, with the users they refer to keyed by id.
 */
public class CommentsFavoritesResponse {

    @JsonProperty("comments")
    ArrayList<Comment> comments;

    @JsonProperty("favorites")
    ArrayList<Favorite> favorites;

    /**
     * A LinkedHashMap keeps the users in the order the JSON lists them; looking up a Comment or
     * Favorite userId that the server left out of this map returns null.
     */
    @JsonProperty("users")
    LinkedHashMap<String, ClusterUser> users;

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public ArrayList<Favorite> getFavorites() {
        return favorites;
    }

    public void setFavorites(ArrayList<Favorite> favorites) {
        this.favorites = favorites;
    }

    public LinkedHashMap<String, ClusterUser> getUsers() {
        return users;
    }

    public void setUsers(LinkedHashMap<String, ClusterUser> users) {
        this.users = users;
    }
}
