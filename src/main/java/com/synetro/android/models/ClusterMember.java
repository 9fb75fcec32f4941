/*
 * Holds one cluster member as read from JSON, with Jackson binding annotated fields to the keys
 * named in @JsonProperty. hasRequestedMembership and membershipRequestId carry no annotation and
 * are set by app code only. The join and visit times arrive as strings of seconds and become
 * Calendars in their setters. compareTo uses the latest visit time to sort members, and the nested
 * ClusterMemberPermissions enum pairs each member action with its string form.
 */
package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterMember implements Comparable<ClusterMember>, Serializable {

	
	/**
	 * Each constant's string is its name in lower case, for example PROMOTE_ADMIN gives
	 * "promote_admin".
	 */
	public enum ClusterMemberPermissions {
		REMOVE("remove"),
		NUDGE("nudge"),
		PROMOTE_ADMIN("promote_admin"),
		DEMOTE_ADMIN("demote_admin");
		
		public String permission;
		
		ClusterMemberPermissions(String permission) {
			this.permission = permission;
		}
		
		public String getValue() {
			return permission;
		}
	} 

	/**
	 * Fixed so stored serialized members still deserialize; changing it makes older serialized
	 * data unreadable.
	 */
	private static final long serialVersionUID = 7883626016595615902L;
	
	@JsonProperty("userId")
	private String userId;
	@JsonProperty("phone")
	private String phone;
	@JsonProperty("invitationId")
	private String invitationId;
	@JsonProperty("photosCount")
	private int photosCount;
	@JsonProperty("avatarUrls")
	private AvatarUrl avatarUrls;
	@JsonProperty("hasContributed")
	private boolean hasContributed;
	@JsonProperty("status")
	private String status;
	@JsonProperty("pending")
	private boolean pending;
	/**
	 * These two fields are not annotated, so parsing leaves them false and null until app code
	 * sets them.
	 */
	private boolean hasRequestedMembership;
	private String membershipRequestId;
	@JsonProperty("permissions")
	private ArrayList<String> permissions;
	@JsonProperty("hasLeftCluster")
	private boolean hasLeftCluster;
	@JsonProperty("names")
	private Names names;
	@JsonProperty("facebookId")
	private String facebookId;
	/**
	 * compareTo reads this field directly when sorting.
	 */
	@JsonProperty("latestVisitTime")
	private Calendar latestVisitTime;
	@JsonProperty("joinedTime")
	private Calendar joinedTime;
	@JsonProperty("inviterUserId")
	private String inviterUserId;
	@JsonProperty("email")
	private String email;

	public ArrayList<String> getPermissions() {
		return permissions;
	}
	
	public void setPermissions(ArrayList<String> permissions) {
		this.permissions = permissions;
	}

	public String getMembershipRequestId() {
		return membershipRequestId;
	}

	public void setMembershipRequestId(String membershipRequestId) {
		this.membershipRequestId = membershipRequestId;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}
	
	public boolean hasRequestedMembership() {
		return hasRequestedMembership;
	}

	public void setHasRequestedMembership(boolean hasRequestedMembership) {
		this.hasRequestedMembership = hasRequestedMembership;
	}


	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Calendar getJoinedTime() {
		return joinedTime;
	}

	// joinedTime is given in seconds
	public void setJoinedTime(String joinedTime) {
		// Java null and the literal text "null" both leave the member with no join time.
		if (joinedTime == null || joinedTime.equals("null")) {
			this.joinedTime = null;
		} else {
			Calendar calendar = Calendar.getInstance();
			// Fractions are cut before scaling: "12.9" becomes 12 and then 12000 ms; text that is
			// not a number throws NumberFormatException.
			calendar.setTimeInMillis((long) Double.parseDouble(joinedTime) * 1000L);
			this.joinedTime = calendar;
		}
	}

	public Names getNames() {
		return names;
	}

	public void setNames(Names names) {
		this.names = names;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isHasLeftCluster() {
		return hasLeftCluster;
	}

	public void setHasLeftCluster(boolean hasLeftCluster) {
		this.hasLeftCluster = hasLeftCluster;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(String invitationId) {
		this.invitationId = invitationId;
	}

	public AvatarUrl getAvatarUrls() {
		return avatarUrls;
	}

	public void setAvatarUrls(AvatarUrl avatarUrls) {
		this.avatarUrls = avatarUrls;
	}

	public boolean isHasContributed() {
		return hasContributed;
	}

	public void setHasContributed(boolean hasContributed) {
		this.hasContributed = hasContributed;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public Calendar getLatestVisitTime() {
		return latestVisitTime;
	}	

	// latestVisitTime is given in seconds
	public void setLatestVisitTime(String latestVisitTime) {
		// Same rule as the join time: null or "null" means no visit, and otherwise whole seconds
		// become milliseconds.
		if (latestVisitTime == null || latestVisitTime.equals("null")) {
			this.latestVisitTime = null;
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis((long) Double.parseDouble(latestVisitTime) * 1000L);
			this.latestVisitTime = calendar;
		}
	}

	public String getInviterUserId() {
		return inviterUserId;
	}

	public void setInviterUserId(String inviterUserId) {
		this.inviterUserId = inviterUserId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	// most recent visitors first, members without a visit time last
	@Override
	public int compareTo(ClusterMember another) {
		// Two members without visits compare equal, so a stable sort such as Collections.sort
		// keeps their existing order.
		if (getLatestVisitTime() == null && another.getLatestVisitTime() == null) {
			return 0;
		} else if (getLatestVisitTime() == null) {
			return 1;
		} else if (another.getLatestVisitTime() == null) {
			return -1;
		} else {
			// The arguments are swapped to sort in descending order: if this member visited at
			// 2000 s and the other at 1000 s, the result is negative and this member comes first.
			return another.latestVisitTime.compareTo(latestVisitTime);
		}
	}
	

}
