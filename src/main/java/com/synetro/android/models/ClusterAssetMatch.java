/*
 * Holds one asset's description as plain strings: callers fill it through the setters, and the
 * getters hand back exactly what was stored. No value is parsed, checked or converted here, so the
 * format of each number or time is whatever the caller put in.
 */
package com.synetro.android.models;

/**
 * One asset described to the server before its upload. Field names match the server's snake_case
 * keys (Gson writes the fields), and every value is sent as a string; unset fields are left out.
 */
public class ClusterAssetMatch {
	private String kind;
	/**
	 * Renaming any of these fields changes the key sent to the server, because the serialized name
	 * comes from the field itself and not from the accessors.
	 */
	private String from_library;
	private String time_taken;
	private String time_modified;
	private String original_width;
	private String original_height;
	private String duration;
	/**
	 * The four location values are set one by one with nothing tying them together, so a partial
	 * location can be sent.
	 */
	private String location_latitude;
	private String location_longitude;
	private String location_altitude;
	private String location_accuracy;

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getFrom_library() {
		return from_library;
	}

	public void setFrom_library(String from_library) {
		this.from_library = from_library;
	}

	public String getTime_taken() {
		return time_taken;
	}

	public void setTime_taken(String time_taken) {
		this.time_taken = time_taken;
	}

	public String getTime_modified() {
		return time_modified;
	}

	public void setTime_modified(String time_modified) {
		this.time_modified = time_modified;
	}

	public String getOriginal_width() {
		return original_width;
	}

	public void setOriginal_width(String original_width) {
		this.original_width = original_width;
	}

	public String getOriginal_height() {
		return original_height;
	}

	public void setOriginal_height(String original_height) {
		this.original_height = original_height;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getLocation_latitude() {
		return location_latitude;
	}

	public void setLocation_latitude(String location_latitude) {
		this.location_latitude = location_latitude;
	}

	public String getLocation_longitude() {
		return location_longitude;
	}

	public void setLocation_longitude(String location_longitude) {
		this.location_longitude = location_longitude;
	}

	public String getLocation_altitude() {
		return location_altitude;
	}

	public void setLocation_altitude(String location_altitude) {
		this.location_altitude = location_altitude;
	}

	public String getLocation_accuracy() {
		return location_accuracy;
	}

	/**
	 * Like every setter here, it accepts null, which returns the field to unset.
	 */
	public void setLocation_accuracy(String location_accuracy) {
		this.location_accuracy = location_accuracy;
	}
}
