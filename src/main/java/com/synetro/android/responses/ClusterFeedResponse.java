/*
 * Feed page read from JSON: photos in a string-keyed LinkedHashMap that keeps their JSON order, an
 * activities HTML string, and a string-keyed users map. The users map is bound from the key users,
 * while its accessors are named clusterUsers.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;

import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterFeedResponse {
	
	@JsonProperty("photos")
	private LinkedHashMap<String, ClusterPost> feedPhotos;
	
	/**
	 * The markup is stored as one string exactly as received, with no parsing here.
	 */
	@JsonProperty("activitiesHtml")
	private String activitiesHtml;

	@JsonProperty("users")
	private LinkedHashMap<String, ClusterUser> clusterUsers;

	public LinkedHashMap<String, ClusterPost> getFeedPhotos() {
		return feedPhotos;
	}

	public void setFeedPhotos(LinkedHashMap<String, ClusterPost> feedPhotos) {
		this.feedPhotos = feedPhotos;
	}

	public String getActivitiesHtml() {
		return activitiesHtml;
	}

	public void setActivitiesHtml(String activitiesHtml) {
		this.activitiesHtml = activitiesHtml;
	}

    public LinkedHashMap<String, ClusterUser> getClusterUsers() {
        return clusterUsers;
    }

    public void setClusterUsers(LinkedHashMap<String, ClusterUser> clusterUsers) {
        this.clusterUsers = clusterUsers;
    }


}
