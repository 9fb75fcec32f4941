/*
 * Holds the values for posting one asset, one private field and getter/setter pair per value, all
 * named in snake_case. Every value is a String, including font size, aspect ratio and tags list,
 * so callers format numbers and lists into text before setting them.
 */
package com.synetro.android.models;

public class ClusterAssetPost {
	private String asset_id;
	private String comment;
	private String overlay_text;
	private String overlay_font_style;
	private String overlay_font_size;
	/**
	 * Aspect ratio is kept as text; a numeric ratio has to be turned into a string first.
	 */
	private String aspect_ratio;
	/**
	 * The tags arrive as one string, not a list, so any joining of tags happens before this
	 * setter.
	 */
	private String tags_list;
	
	
	public String getAsset_id() {
		return asset_id;
	}

	public void setAsset_id(String asset_id) {
		this.asset_id = asset_id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getOverlay_text() {
		return overlay_text;
	}

	public void setOverlay_text(String overlay_text) {
		this.overlay_text = overlay_text;
	}

	public String getOverlay_font_style() {
		return overlay_font_style;
	}

	public void setOverlay_font_style(String overlay_font_style) {
		this.overlay_font_style = overlay_font_style;
	}

	public String getOverlay_font_size() {
		return overlay_font_size;
	}

	public void setOverlay_font_size(String overlay_font_size) {
		this.overlay_font_size = overlay_font_size;
	}

	public String getAspect_ratio() {
		return aspect_ratio;
	}

	public void setAspect_ratio(String aspect_ratio) {
		this.aspect_ratio = aspect_ratio;
	}

	public String getTags_list() {
		return tags_list;
	}

	public void setTags_list(String tags_list) {
		this.tags_list = tags_list;
	}
}
