/*
 * Two ClusterMember lists bound from the keys recentMembers and friendMembers. Each list stays
 * null when its key is missing, and nothing in this class merges them or removes duplicates.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterMember;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class ContactsResponse {
    @JsonProperty("recentMembers")
    private ArrayList<ClusterMember> recentMembers;

    @JsonProperty("friendMembers")
    private ArrayList<ClusterMember> friendMembers;

    public ArrayList<ClusterMember> getRecentMembers() {
        return recentMembers;
    }

    public void setRecentMembers(ArrayList<ClusterMember> recentMembers) {
        this.recentMembers = recentMembers;
    }

    public ArrayList<ClusterMember> getFriendMembers() {
        return friendMembers;
    }

    public void setFriendMembers(ArrayList<ClusterMember> friendMembers) {
        this.friendMembers = friendMembers;
    }



}
