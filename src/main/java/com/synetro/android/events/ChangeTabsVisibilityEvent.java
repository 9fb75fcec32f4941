/*
 * Event holding a single boolean, fixed at construction and returned by hideNavigation().
 */
package com.synetro.android.events;

public class ChangeTabsVisibilityEvent {
	private boolean hideNavigation;
	
	public ChangeTabsVisibilityEvent(boolean hideNavigation){
		this.hideNavigation = hideNavigation;
	}
	
	public boolean hideNavigation() {
		return hideNavigation;
	}
}
