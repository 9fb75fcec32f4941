/*
 * Counts of unread activity per kind, read from JSON where each int field is bound to one
 * hyphenated key such as joined-cluster or photo-added. getTotalActivityCount adds all fifteen
 * counters into a single number. Fields default to 0, so a kind missing from the JSON adds nothing
 * to that total. Because the class is also Serializable, instances can travel through Java
 * serialization as well as the JSON mapping.
 */
package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class UnreadKinds implements Serializable {

	/**
	 * Fixed so that Java-serialized instances still load while the field set stays compatible;
	 * changing it makes earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = 4188418586441918818L;

	/**
	 * The JSON binding follows each annotation string, not the Java field name, so renaming a
	 * field keeps the JSON mapping but editing a key string changes which JSON value it reads.
	 */
	@JsonProperty("joined-cluster")
	private int joinedCluster;

	@JsonProperty("left-cluster")
	private int leftCluster;

	/**
	 * The key requested-to-join is stored in requestedJoin and read back through getRequestedJoin.
	 */
	@JsonProperty("requested-to-join")
	private int requestedJoin;

	@JsonProperty("sent-invitation")
	private int sentInvitation;

	@JsonProperty("added-user")
	private int addedUser;

	@JsonProperty("removed-user")
	private int removedUser;

	@JsonProperty("video-added")
	private int addedVideo;

	@JsonProperty("photo-added")
	private int addedPhoto;

	@JsonProperty("text-post-added")
	private int addedTextPost;

	@JsonProperty("photo-commented")
	private int commentedPhoto;

	@JsonProperty("photo-favorited")
	private int favoritedPhoto;

	@JsonProperty("chat-message")
	private int chatMessage;

	@JsonProperty("nudge-member")
	private int nudgedMember;

	@JsonProperty("edit-cluster")
	private int editedCluster;

	/**
	 * The key removed-join-request is stored in removedJoin and is counted in the total like every
	 * other kind.
	 */
	@JsonProperty("removed-join-request")
	private int removedJoin;

	/**
	 * Each accessor stores or returns the raw count with no range check, so a negative value set
	 * through a setter lowers the total.
	 */
	public int getJoinedCluster() {
		return joinedCluster;
	}

	public void setJoinedCluster(int joinedCluster) {
		this.joinedCluster = joinedCluster;
	}

	public int getLeftCluster() {
		return leftCluster;
	}

	public void setLeftCluster(int leftCluster) {
		this.leftCluster = leftCluster;
	}

	public int getAddedUser() {
		return addedUser;
	}

	public void setAddedUser(int addedUser) {
		this.addedUser = addedUser;
	}

	public int getSentInvitation() {
		return sentInvitation;
	}

	public void setSentInvitation(int sentInvitation) {
		this.sentInvitation = sentInvitation;
	}

	public int getRemovedUser() {
		return removedUser;
	}

	public void setRemovedUser(int removedUser) {
		this.removedUser = removedUser;
	}

	public int getAddedPhoto() {
		return addedPhoto;
	}

	public void setAddedPhoto(int addedPhoto) {
		this.addedPhoto = addedPhoto;
	}

	public int getAddedVideo() {
		return addedVideo;
	}

	public void setAddedVideo(int addedVideo) {
		this.addedVideo = addedVideo;
	}

	public int getAddedTextPost() {
		return addedTextPost;
	}

	public void setAddedTextPost(int addedTextPost) {
		this.addedTextPost = addedTextPost;
	}

	public int getCommentedPhoto() {
		return commentedPhoto;
	}

	public void setCommentedPhoto(int commentedPhoto) {
		this.commentedPhoto = commentedPhoto;
	}

	public int getFavoritedPhoto() {
		return favoritedPhoto;
	}

	public void setFavoritedPhoto(int favoritedPhoto) {
		this.favoritedPhoto = favoritedPhoto;
	}

	public int getChatMessage() {
		return chatMessage;
	}

	public void setChatMessage(int chatMessage) {
		this.chatMessage = chatMessage;
	}

	public int getNudgedMember() {
		return nudgedMember;
	}

	public void setNudgedMember(int nudgedMember) {
		this.nudgedMember = nudgedMember;
	}

	public int getEditedCluster() {
		return editedCluster;
	}

	public void setEditedCluster(int editedCluster) {
		this.editedCluster = editedCluster;
	}

	public int getRequestedJoin() {
		return requestedJoin;
	}

	public void setRequestedJoin(int requestedJoin) {
		this.requestedJoin = requestedJoin;
	}

	public int getRemovedJoin() {
		return removedJoin;
	}

	public void setRemovedJoin(int removedJoin) {
		this.removedJoin = removedJoin;
	}

	/**
	 * Sum of the unread counts of every kind.
	 */
	public int getTotalActivityCount() {
		// Plain int addition over all fifteen fields; for example, chatMessage 2 and addedPhoto 3
		// with the rest at 0 gives 5. A new counter field must also be added to this sum, or the
		// total will leave it out.
		return joinedCluster + leftCluster + requestedJoin + sentInvitation + addedUser + removedUser + addedVideo
				+ addedPhoto + addedTextPost + commentedPhoto + favoritedPhoto + chatMessage + nudgedMember + editedCluster
				+ removedJoin;
	}
}
