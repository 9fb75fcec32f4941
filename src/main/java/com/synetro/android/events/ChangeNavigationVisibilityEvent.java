/*
 * Event carrying one boolean flag, set once in the constructor and read through hideNavigation().
 */
package com.synetro.android.events;

public class ChangeNavigationVisibilityEvent {
	private boolean hideNavigation;
	
	public ChangeNavigationVisibilityEvent(boolean hideNavigation){
		this.hideNavigation = hideNavigation;
	}
	
	public boolean hideNavigation() {
		return hideNavigation;
	}
}
