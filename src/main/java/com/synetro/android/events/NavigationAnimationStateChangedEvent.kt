/*
 * Event reporting a navigation animation state, either STATE_STARTED (0) or STATE_FINISHED (1).
 */
package com.synetro.android.events

@Deprecated("No need monitoring that events, because all that logic now is in manager")
data class NavigationAnimationStateChangedEvent(val state: Int) {

    companion object {
        const val STATE_STARTED = 0
        const val STATE_FINISHED = 1
    }
}
