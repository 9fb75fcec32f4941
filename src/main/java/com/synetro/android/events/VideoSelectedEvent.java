/*
 * Wraps one chosen VideoInformation so it can be posted as an event; the constructor stores it,
 * and the getter and setter hand it back or replace it unchanged.
 */
package com.synetro.android.events;

import com.synetro.android.models.VideoInformation;

public class VideoSelectedEvent {
	
	private VideoInformation videoInformation;

	public VideoSelectedEvent(VideoInformation videoInformation) {
		this.videoInformation = videoInformation;
	}

	public VideoInformation getVideoInformation() {
		return videoInformation;
	}

	public void setVideoInformation(VideoInformation videoInformation) {
		this.videoInformation = videoInformation;
	}
	
}
