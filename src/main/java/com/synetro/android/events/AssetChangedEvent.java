/*
 * Event holding a single asset id, set once in the constructor and read through getAssetId.
 */
package com.synetro.android.events;

public class AssetChangedEvent {
	private String assetId;

	public AssetChangedEvent(String assetId) {
		this.assetId = assetId;
	}

	public String getAssetId(){
		return assetId;
	}
}
