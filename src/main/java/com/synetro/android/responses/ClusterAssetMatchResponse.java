/*
 * Holds a list of ClusterAsset objects. With no Jackson annotation, any JSON binding for this list
 * goes by the assets property name from the getter and setter.
 */
package com.synetro.android.responses;

import com.synetro.android.models.ClusterAsset;

import java.util.ArrayList;

public class ClusterAssetMatchResponse {

    private ArrayList<ClusterAsset> assets;

    /**
     * Return all the assets that match this asset.
     */
    public ArrayList<ClusterAsset> getAssets() {
        return assets;
    }

    public void setAssets(ArrayList<ClusterAsset> assets) {
        this.assets = assets;
    }
}
