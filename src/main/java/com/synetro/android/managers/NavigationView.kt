/*
 * Lets the presenter read which fragment currently fills the container, if any.
 */
package com.synetro.android.managers

import android.support.v4.app.Fragment

public interface NavigationView {
    public fun getCurrentFragmentFromFragmentContainer(): Fragment?
}
