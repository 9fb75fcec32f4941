/*
 * Holds one cluster as read from JSON, with Jackson binding each annotated field to the key named
 * in its @JsonProperty. The selected and visible flags carry no annotation and are set by app code
 * only. Timestamps arrive as strings of seconds, and setLastVisitTime turns them into a Calendar.
 * The nested ClusterPermissions enum pairs each permission with its string form.
 */
package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class Cluster implements Serializable {

	/**
	 * Fixed so that serialized instances can still be read back; changing it makes older
	 * serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = 5638553384713404426L;
	
	/**
	 * Not bound to JSON, so every freshly parsed cluster starts unselected.
	 */
	private boolean selected = false;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Each constant's string is its name in lower case, except MANAGE_INVITATION_CODE, which maps
	 * to "manage_code".
	 */
	public enum ClusterPermissions  {
		POST("post"),
		EDIT_NAME("edit_name"),
		EDIT_TIME_LOCATION("edit_time_location"),
		EDIT_VISIBILITY("edit_visibility"),
		EDIT_BANNER("edit_banner"),
		INVITE_MEMBERS("invite_members"),
		MANAGE_INVITATION_CODE("manage_code"),
		ARCHIVE("archive"),
		EDIT_PERMISSIONS("edit_permissions");

		/**
		 * Public and not final, so code outside the enum can change a constant's string for the
		 * whole app.
		 */
		public String permission;
		
		ClusterPermissions(String permission) {
			this.permission = permission;
		}
		
		public String getValue() {
			return permission;
		}
	}

	public String getBannerPhotoId() {
		return bannerPhotoId;
	}

	public void setBannerPhotoId(String bannerPhotoId) {
		this.bannerPhotoId = bannerPhotoId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}


	public String getBannerPhotoOriginalAssetUrl() {
		return bannerPhotoOriginalAssetUrl;
	}

	public void setBannerPhotoOriginalAssetUrl(String bannerPhotoOriginalAssetUrl) {
		this.bannerPhotoOriginalAssetUrl = bannerPhotoOriginalAssetUrl;
	}


	public int getMembersCount() {
		return membersCount;
	}

	public void setMembersCount(int membersCount) {
		this.membersCount = membersCount;
	}

	public boolean isHasRequestedToJoin() {
		return hasRequestedToJoin;
	}

	public void setHasRequestedToJoin(boolean hasRequestedToJoin) {
		this.hasRequestedToJoin = hasRequestedToJoin;
	}

	public boolean isMember() {
		return isMember;
	}

	public void setMember(boolean isMember) {
		this.isMember = isMember;
	}

	/**
	 * A LinkedHashMap keeps entries in the order they were inserted.
	 */
	public LinkedHashMap<String, String> getFeatures() {
		return features;
	}

	public void setFeatures(LinkedHashMap<String, String> features) {
		this.features = features;
	}

	
	public UnreadKinds getUnreadKinds() {
		return unreadKinds;
	}

	public void setUnreadKinds(UnreadKinds unreadKinds) {
		this.unreadKinds = unreadKinds;
	}

	public boolean isInvitationCodeEnabled() {
		return invitationCodeEnabled;
	}

	public void setInvitationCodeEnabled(boolean invitationCodeEnabled) {
		this.invitationCodeEnabled = invitationCodeEnabled;
	}

	public String getInvitationCodeId() {
		return invitationCodeId;
	}

	public void setInvitationCodeId(String invitationCodeId) {
		this.invitationCodeId = invitationCodeId;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}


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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BannerImages getBannerImages() {
		return bannerImages;
	}

	public void setBannerImages(BannerImages bannerImages) {
		this.bannerImages = bannerImages;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * Returns the stored Calendar itself, so changes made by a caller alter this cluster's value.
	 */
	public Calendar getLastVisitTime() {
		return lastVisitTime;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public ArrayList<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(ArrayList<String> permissions) {
		this.permissions = permissions;
	}

	// lastVisitTime is given in seconds
	public void setLastVisitTime(String lastVisitTime) {
		// Both Java null and the literal text "null" clear the time.
		if (lastVisitTime == null || lastVisitTime.equals("null")) {
			this.lastVisitTime = null;
		} else {
			Calendar calendar = Calendar.getInstance();
			// The cast applies before the multiply, so fractions of a second are dropped:
			// "1400000000.75" becomes 1400000000, then 1400000000000 ms. Text that is not a number
			// throws NumberFormatException.
			calendar.setTimeInMillis((long) Double.parseDouble(lastVisitTime) * 1000L);
			this.lastVisitTime = calendar;
		}
	}

	@JsonProperty("id")
	private String id;
	@JsonProperty("userId")
	private String userId;
	@JsonProperty("name")
	private String name;
	/**
	 * The JSON key "imageUrls" differs from the field name.
	 */
	@JsonProperty("imageUrls")
	private BannerImages bannerImages;
	@JsonProperty("updateTime")
	private String updateTime;
	@JsonProperty("lastVisitTime")
	private Calendar lastVisitTime;
	/**
	 * The JSON key "isMuted" fills the field muted.
	 */
	@JsonProperty("isMuted")
	private boolean muted;
	@JsonProperty("permissions")
	private ArrayList<String> permissions;
	
	@JsonProperty("bannerPhotoId")
	private String bannerPhotoId;
	
	/**
	 * Not bound to JSON; a parsed cluster is visible unless app code clears it.
	 */
	private boolean visible = true;
	@JsonProperty("bannerPhotoOriginalAssetUrl")
	private String bannerPhotoOriginalAssetUrl;
	
	@JsonProperty("membersCount")
	private int membersCount;
	@JsonProperty("hasRequestedToJoin")
	private boolean hasRequestedToJoin;
	@JsonProperty("isMember")
	private boolean isMember;
	@JsonProperty("features")
	private LinkedHashMap<String, String> features;
	/**
	 * The JSON key "unreadByKind" fills unreadKinds.
	 */
	@JsonProperty("unreadByKind")
	private UnreadKinds unreadKinds;
	@JsonProperty("invitationCodeEnabled")
	private boolean invitationCodeEnabled;
	@JsonProperty("invitationCodeId")
	private String invitationCodeId;
	@JsonProperty("photosCount")
	private int photosCount;
}
