package com.synetro.android.models;

/**
 * The server's answer for one asset of an asset match, read by Gson from the fields (the field
 * names are the JSON keys). A null uploaderCallback means the server already has the file; target
 * is the size a photo's full-size file is resized to (every photo has one; a video none), and
 * quality is the JPEG quality for it.
 */
public class ClusterAsset {
	private String id;
	private String uploaderCallback;
	private Size target;
	private float quality;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUploaderCallback() {
		return uploaderCallback;
	}

	public void setUploaderCallback(String uploaderCallback) {
		this.uploaderCallback = uploaderCallback;
	}

	public Size getTarget() {
		return target;
	}

	public void setTarget(Size target) {
		this.target = target;
	}

	public float getQuality() {
		return quality;
	}

	public void setQuality(float quality) {
		this.quality = quality;
	}
}
