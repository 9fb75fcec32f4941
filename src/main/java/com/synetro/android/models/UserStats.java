/*
 * Jackson-bound set of a user's statistics: five int counts and one float visit time, each read
 * and written through plain accessors. Unlike several neighbouring models, it does not implement
 * Serializable.
 */
package com.synetro.android.models;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserStats {

	@JsonProperty("photosCount")
	private int photosCount;

	@JsonProperty("favoritesCount")
	private int favoritesCount;

	@JsonProperty("visitCount")
	private int visitCount;

	@JsonProperty("viewedPhotosCount")
	private int viewedPhotosCount;

	/**
	 * Bound from the JSON key latestVisitTime although the field and accessors use lastVisitTime,
	 * so callers read it through getLastVisitTime; the units are not fixed by this class.
	 */
	@JsonProperty("latestVisitTime")
	private float lastVisitTime;

	@JsonProperty("commentsCount")
	private int commentsCount;

	public int getPhotosCount() {
		return photosCount;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	public int getFavoritesCount() {
		return favoritesCount;
	}

	public void setFavoritesCount(int favoritesCount) {
		this.favoritesCount = favoritesCount;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public int getViewedPhotosCount() {
		return viewedPhotosCount;
	}

	public void setViewedPhotosCount(int viewedPhotosCount) {
		this.viewedPhotosCount = viewedPhotosCount;
	}

	public float getLastVisitTime() {
		return lastVisitTime;
	}

	public void setLastVisitTime(float lastVisitTime) {
		this.lastVisitTime = lastVisitTime;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}


}
