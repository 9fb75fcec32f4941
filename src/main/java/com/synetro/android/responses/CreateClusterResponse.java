/*
 * Wraps the Cluster returned under the JSON key cluster; the field is null when that key is
 * absent.
 */
package com.synetro.android.responses;

import com.synetro.android.models.Cluster;

import org.codehaus.jackson.annotate.JsonProperty;

public class CreateClusterResponse {

	@JsonProperty("cluster")
	Cluster cluster;

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}
}
