/*
 * Event holding a user id and an attachedDirectly flag, both fixed at construction and exposed
 * only through getters.
 */
package com.synetro.android.events;

public class AttachProfileFragmentFromUserIdEvent {
	private String userId;
	private boolean attachedDirectly;
	public AttachProfileFragmentFromUserIdEvent(String userId, boolean attachedDirectly) {
		this.userId = userId;
		this.attachedDirectly = attachedDirectly;
	}
	
	public String getUserId(){
		return userId;
	}
	public boolean isAttachedDirectly(){
		return attachedDirectly;
	}
}
