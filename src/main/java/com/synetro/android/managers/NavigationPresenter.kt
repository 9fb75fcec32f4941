/*
 * Contract for handling an activity's back presses, set up through initActivity before use.
 */
package com.synetro.android.managers

public interface NavigationPresenter {
    public fun initActivity(view: NavigationView, isBigTablet: Boolean, navigationAnimationManager: NavigationAnimationManager)
    public fun releaseActivity()
    public fun onBackPressed()
}
