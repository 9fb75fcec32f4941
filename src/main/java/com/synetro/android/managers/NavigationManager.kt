/*
 * Implements the navigation presenter contract for an activity, reacting to back presses.
 * initActivity must run first to store the view, the tablet flag and the animation manager, since
 * onBackPressed reads all three and does nothing while the view or manager is still unset.
 */
package com.synetro.android.managers

import android.support.v4.app.Fragment
import com.synetro.android.fragments.CreateClusterNameFragment

public class NavigationManager: NavigationPresenter{

    private var view: NavigationView? = null
    private var isBigTablet: Boolean = false
    private var navigationAnimationManager: NavigationAnimationManager? = null

    override fun initActivity(view: NavigationView, isBigTablet: Boolean, navigationAnimationManager: NavigationAnimationManager) {
        this.isBigTablet = isBigTablet
        this.navigationAnimationManager = navigationAnimationManager
        this.view = view
    }

    override fun releaseActivity() {
    }

    override fun onBackPressed() {
        // On big tablets a back press leaves the toolbar alone; otherwise the toolbar is shown
        // again only when the fragment now in the container is a CreateClusterNameFragment.
        if(!isBigTablet) {
            val currentFragment: Fragment? = view?.getCurrentFragmentFromFragmentContainer()
            if (currentFragment != null) {
                if (currentFragment is CreateClusterNameFragment) {
                    navigationAnimationManager?.showToolbar()
                }
            }
        }
    }
}
