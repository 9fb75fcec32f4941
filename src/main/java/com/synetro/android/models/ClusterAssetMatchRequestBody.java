/*
 * Holds a list of ClusterAssetMatch entries in one field, assets; the list is stored and returned
 * as given, with no copy.
 */
package com.synetro.android.models;

import java.util.ArrayList;

public class ClusterAssetMatchRequestBody {
	private ArrayList<ClusterAssetMatch> assets;

	public ArrayList<ClusterAssetMatch> getAssets() {
		return assets;
	}

	public void setAssets(ArrayList<ClusterAssetMatch> assets) {
		this.assets = assets;
	}
}
