/*
 * Holds a post's comment preview as parsed from JSON: the first comment under the key first and a
 * list of recent comments under recent. Either may be null, and ClusterPost.decorateWithUserMap
 * checks both before use.
 */
package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class Comments implements Serializable {

    private static final long serialVersionUID = 5177456495134566120L;

    @JsonProperty("first") private Comment firstComment;
    @JsonProperty("recent") private ArrayList<Comment> recentComments;

    public Comment getFirstComment() {
        return firstComment;
    }

    public void setFirstComment(Comment firstComment) {
        this.firstComment = firstComment;
    }

    public ArrayList<Comment> getRecentComments() {
        return recentComments;
    }

    public void setRecentComments(ArrayList<Comment> recentComments) {
        this.recentComments = recentComments;
    }
}
