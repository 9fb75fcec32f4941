/*
 * Jackson wrapper for the details of one cluster: the Cluster itself, a string-keyed users map,
 * the member and membership request lists, and the permission strings. The nested enum lists the
 * three permission strings that the client code names. Its getValue returns the string that can be
 * compared with entries of permissionSettings.
 */
package com.synetro.android.responses;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.MembershipRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterDetailResponse {

	@JsonProperty("cluster")
	Cluster cluster;

	/**
	 * LinkedHashMap keeps the users in the key order of the JSON.
	 */
	@JsonProperty("users")
	LinkedHashMap<String, ClusterUser> users;

	@JsonProperty("members")
	ArrayList<ClusterMember> members;

	@JsonProperty("membershipRequests")
	ArrayList<MembershipRequest> membershipRequests;

	/**
	 * Held as raw strings rather than enum values, so a string that matches no
	 * ClusterPermissionSettings constant still loads; callers compare the entries with getValue().
	 */
	@JsonProperty("permissionSettings")
	ArrayList<String> permissionSettings;

	public enum ClusterPermissionSettings {

		POST("post"),
		EDIT_METADATA("edit_metadata"),
		MANAGE_MEMBERS("manage_members");

		public String permissionSetting;

		ClusterPermissionSettings(String permissionSetting) {
			this.permissionSetting = permissionSetting;
		}

		/**
		 * Returns the wire string, so MANAGE_MEMBERS.getValue() gives manage_members, whereas
		 * name() would give the uppercase constant name.
		 */
		public String getValue() {
			return permissionSetting;
		}
	}


	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public LinkedHashMap<String, ClusterUser> getUsers() {
		return users;
	}

	public void setUsers(LinkedHashMap<String, ClusterUser> users) {
		this.users = users;
	}

	public ArrayList<ClusterMember> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<ClusterMember> members) {
		this.members = members;
	}

	public ArrayList<MembershipRequest> getMembershipRequests() {
		return membershipRequests;
	}

	public void setMembershipRequests(ArrayList<MembershipRequest> membershipRequests) {
		this.membershipRequests = membershipRequests;
	}

	public ArrayList<String> getPermissionSettings() {
		return permissionSettings;
	}

	public void setPermissionSettings(ArrayList<String> permissionSettings) {
		this.permissionSettings = permissionSettings;
	}
}
