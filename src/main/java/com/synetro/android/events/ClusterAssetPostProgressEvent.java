/*
 * Event describing the state of an asset upload: the cluster and upload set it belongs to, its
 * AssetUploadTask upload type, the current phase and a progress value. All five values are fixed
 * at construction and have only getters.
 */
package com.synetro.android.events;

import com.synetro.android.utils.AssetUploadTask;

public class ClusterAssetPostProgressEvent {
	
	public enum UploadPhase
	{
		PREPARING,
		UPLOADING,
		WAITING
	}
	
	private String clusterId;
	private String uploadSetId;
	private AssetUploadTask.UPLOAD_TYPE uploadType;
	private UploadPhase phase;
	/**
	 * Stored exactly as passed in; no range is enforced here, so the poster decides the scale.
	 */
	private double progress;

	public ClusterAssetPostProgressEvent(String clusterId, String uploadSetId, AssetUploadTask.UPLOAD_TYPE type, UploadPhase phase, double progress) {
		this.clusterId = clusterId;
		this.uploadSetId = uploadSetId;
		this.uploadType = type;
		this.phase = phase;
		this.progress = progress;
	}
	
	public String getClusterId() {
		return clusterId;
	}
	
	public String getUploadSetId(){
		return uploadSetId;
	}
	
	public AssetUploadTask.UPLOAD_TYPE getUploadType(){
		return uploadType;
	}
	
	public UploadPhase getPhase(){
		return phase;
	}
	
	public double getProgress(){
		return progress;
	}
}
