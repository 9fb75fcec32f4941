/*
 * Holds a list of ClusterAssetPost entries in the field posts, though its accessors are named
 * getClusterAssetPosts and setClusterAssetPosts.
 */
package com.synetro.android.models;

import java.util.ArrayList;

public class ClusterAssetPostRequestBody {
	private ArrayList<ClusterAssetPost> posts;

	public ArrayList<ClusterAssetPost> getClusterAssetPosts() {
		return posts;
	}

	public void setClusterAssetPosts(ArrayList<ClusterAssetPost> clusterPhotoPosts) {
		this.posts = clusterPhotoPosts;
	}
}
