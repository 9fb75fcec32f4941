/*
 * Reports a video upload's progress for the cluster id it belongs to, with an isEncoding flag and
 * a percentage held as a double; the constructor sets all three, no range is checked, and setters
 * can replace any of them.
 */
package com.synetro.android.events;

public class VideoUploadProgressEvent {
	
	private String clusterId;
	private boolean isEncoding;
	private double progressPercentage;
	
	public VideoUploadProgressEvent(String clusterId, boolean isEncoding, double progressPercentage) {
		this.clusterId = clusterId;
		this.isEncoding = isEncoding;
		this.progressPercentage = progressPercentage;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public boolean isEncoding() {
		return isEncoding;
	}

	public void setEncoding(boolean isEncoding) {
		this.isEncoding = isEncoding;
	}

	public double getProgressPercentage() {
		return progressPercentage;
	}

	public void setProgressPercentage(double progressPercentage) {
		this.progressPercentage = progressPercentage;
	}

}
