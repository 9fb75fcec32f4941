/*
 * Response bundling a list of ClusterPost objects with a string-keyed users map and a list of
 * invited ClusterMember entries. The three fields are package-private, and each is bound to the
 * JSON key shown on it. Any of them stays null when its key is absent.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterPostsResponse {

	/**
	 * LinkedHashMap keeps the users in the order the JSON lists them.
	 */
	@JsonProperty("users")
	LinkedHashMap<String, ClusterUser> users;

	@JsonProperty("posts")
	ArrayList<ClusterPost> posts;

    @JsonProperty("invitedMembers")
    ArrayList<ClusterMember> invitedMembers;

	public ArrayList<ClusterPost> getPosts() {
		return posts;
	}

	public void setPosts(ArrayList<ClusterPost> posts) {
		this.posts = posts;
	}

	public LinkedHashMap<String, ClusterUser> getUsers() {
		return users;
	}

	public void setUsers(LinkedHashMap<String, ClusterUser> users) {
		this.users = users;
	}

    public ArrayList<ClusterMember> getInvitedMembers() {
        return invitedMembers;
    }

    public void setInvitedMembers(ArrayList<ClusterMember> invitedMembers) {
        this.invitedMembers = invitedMembers;
    }
}
