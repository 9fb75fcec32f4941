/*
 * Converts the theme's action bar size into pixels and returns 0 when there is no context or the
 * attribute does not resolve.
 */
package com.synetro.android.utils

import android.content.Context
import android.util.TypedValue

object ScreenUtil {
    @JvmStatic
    fun getActionBarHeight(c: Context?): Float {
        if (c == null) {
            return 0f
        }
        val tv = TypedValue()
        var actionBarHeight = 0f
        if (c.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Turns the complex dimension in tv.data into whole pixels for this display's density.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, c.resources.displayMetrics)
                    .toFloat()
        }

        return actionBarHeight
    }
}
