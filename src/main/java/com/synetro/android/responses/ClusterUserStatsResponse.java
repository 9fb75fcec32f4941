/*
 * Pairs a ClusterUser from the JSON key user with a UserStats from the key stats; each field stays
 * null without its key.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.UserStats;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterUserStatsResponse {

	@JsonProperty("user")
	ClusterUser user;

	@JsonProperty("stats")
	UserStats stats;
	
	public UserStats getStats() {
		return stats;
	}

	public void setStats(UserStats stats) {
		this.stats = stats;
	}

	public ClusterUser getUser() {
		return user;
	}

	public void setUser(ClusterUser user) {
		this.user = user;
	}
}
