package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The image URLs of a cluster; only the banner is used.
 */
public class BannerImages implements Serializable {

	private static final long serialVersionUID = 4403870521164725096L;

	@JsonProperty("banner")
	private String banner;

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}
}
