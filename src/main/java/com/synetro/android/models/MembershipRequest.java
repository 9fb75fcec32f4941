package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;

/**
 * A pending request of a user to join a cluster; the user is looked up in the response's users
 * map by userId.
 */
public class MembershipRequest {

	@JsonProperty("id")
	private String id;
	@JsonProperty("userId")
	private String userId;
	@JsonProperty("createTime")
	private String createTime;
	/** What the viewer may do with the request, as for members (ClusterMember.ClusterMemberPermissions). */
	@JsonProperty("permissions")
	private ArrayList<String> permissions;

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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public ArrayList<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(ArrayList<String> permissions) {
		this.permissions = permissions;
	}
}
