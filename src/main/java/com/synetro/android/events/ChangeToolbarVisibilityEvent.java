/*
 * Event with one boolean value, given to the constructor and returned by hideNavigation().
 */
package com.synetro.android.events;

public class ChangeToolbarVisibilityEvent {
	private boolean hideNavigation;
	
	public ChangeToolbarVisibilityEvent(boolean hideNavigation){
		this.hideNavigation = hideNavigation;
	}
	
	public boolean hideNavigation() {
		return hideNavigation;
	}
}
