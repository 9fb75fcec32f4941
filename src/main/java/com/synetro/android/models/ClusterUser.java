package com.synetro.android.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user as the server sends it, keyed by id in the users maps of the responses. Serializable so
 * it can travel in fragment arguments and in the Java-serialized caches.
 */
public class ClusterUser implements Serializable {

	private static final long serialVersionUID = 2760981450275361047L;

	@JsonProperty("id")
	private String id;
	@JsonProperty("names")
	private Names names;
	@JsonProperty("avatarUrls")
	private AvatarUrl avatarUrls;
	@JsonProperty("email")
	private String email;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Names getNames() {
		return names;
	}

	public void setNames(Names names) {
		this.names = names;
	}

	public AvatarUrl getAvatarUrls() {
		return avatarUrls;
	}

	public void setAvatarUrls(AvatarUrl avatarUrls) {
		this.avatarUrls = avatarUrls;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
