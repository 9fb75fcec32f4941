/*
 * Exposes a NavigationAnimationManager to whoever holds this provider.
 */
package com.synetro.android.managers

public interface NavigationAnimationManagerProvider {
    public fun getNavigationAnimationManager(): NavigationAnimationManager
}
