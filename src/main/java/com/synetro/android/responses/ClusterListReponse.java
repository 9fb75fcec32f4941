/*
 * Carries the list from the JSON key clusters and, from the key unverified, a map from string keys
 * to further lists of clusters.
 */
package com.synetro.android.responses;

import com.synetro.android.models.Cluster;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class ClusterListReponse {

	@JsonProperty("clusters")
	private ArrayList<Cluster> clusters;

	/**
	 * Each map key holds its own list of clusters, and the keys stay in JSON order; the accessors
	 * are named unverifiedClusters, not after the wire key.
	 */
	@JsonProperty("unverified")
	private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters;

	public ArrayList<Cluster> getClusters() {
		return clusters;
	}

	public void setClusters(ArrayList<Cluster> clusters) {
		this.clusters = clusters;
	}

	public LinkedHashMap<String, ArrayList<Cluster>> getUnverifiedClusters() {
		return unverifiedClusters;
	}

	public void setUnverifiedClusters(
			LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
		this.unverifiedClusters = unverifiedClusters;
	}
}
