/*
 * Event telling listeners whether navigation should hide; true asks to hide.
 */
package com.synetro.android.events

data class NavigationHideEvent(val hide: Boolean)
