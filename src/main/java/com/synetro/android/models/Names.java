/*
 * Carries the server-computed name strings of a user, filled by Jackson from the keys in the field
 * annotations; nothing here derives one form from another, so each getter returns exactly what was
 * parsed, or null.
 */
package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The name forms the server computes for a user; any of them may be missing.
 */
public class Names implements Serializable {

	/**
	 * Pinned version id, so Java-serialized copies, including those nested in a Serializable
	 * ClusterUser, keep deserializing after unrelated edits.
	 */
	private static final long serialVersionUID = 3356188212874150290L;

	@JsonProperty("fullName")
	private String fullName;
	@JsonProperty("shortName")
	private String shortName;
	@JsonProperty("initials")
	private String initials;
	@JsonProperty("firstName")
	private String firstName;
	@JsonProperty("lastName")
	private String lastName;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getInitials() {
		return initials;
	}

	public void setInitials(String initials) {
		this.initials = initials;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
