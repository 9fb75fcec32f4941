/*
 * Event holding a cluster id, set in the constructor and returned by getClusterId.
 */
package com.synetro.android.events;

public class ClusterAssetPostCompletedEvent {
	private String clusterId;

	public ClusterAssetPostCompletedEvent(String clusterId) {
		this.clusterId = clusterId;
	}
	
	public String getClusterId() {
		return clusterId;
	}
}
