/*
 * Describes one item in a layout row: a changeable cell count, a fixed aspect ratio, its
 * horizontal position and a top flag.
 */
package com.synetro.android.utils

data class RowItem(internal var cellsCount: Int,
                   val aspectRatio: Double,
                   var positionHorizontal: RowItem.Companion.Horizontal = RowItem.Companion.Horizontal.MIDDLE,
                   var isTop: Boolean = false) {
    companion object {
        enum class Horizontal {
            LEFT, RIGHT, MIDDLE, SINGLE
        }
    }
}
