/*
 * Event carrying the back stack count before and after a change.
 */
package com.synetro.android.events

data class ClusterDetailsFragmentBackStackChanged(var oldStackCount: Int, var newStackCount: Int)
