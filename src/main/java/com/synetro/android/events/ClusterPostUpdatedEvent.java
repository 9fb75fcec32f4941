/*
 * Event wrapping a ClusterPost, returned by getPost; the field is package-private rather than
 * private.
 */
package com.synetro.android.events;

import com.synetro.android.models.ClusterPost;

public class ClusterPostUpdatedEvent {
	ClusterPost post;
	
	public ClusterPostUpdatedEvent(ClusterPost post){
		this.post = post;
	}
	
	public ClusterPost getPost() {
		return post;
	}
}
