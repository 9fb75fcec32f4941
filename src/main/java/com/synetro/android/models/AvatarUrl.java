package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Avatar image URLs in two sizes; small is null when the user has no photo, and the initials are
 * shown instead.
 */
public class AvatarUrl implements Serializable {

	private static final long serialVersionUID = 8417202383930451263L;

	@JsonProperty("small")
	private String small;
	@JsonProperty("large")
	private String large;

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getLarge() {
		return large;
	}

	public void setLarge(String large) {
		this.large = large;
	}
}
