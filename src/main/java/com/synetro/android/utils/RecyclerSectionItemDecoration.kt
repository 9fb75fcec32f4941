package com.synetro.android.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws the section headers of the gallery grid and spaces its cells.
 *
 * Header items (isSection) reserve [headerOffset] pixels above them, where the section title is
 * drawn. With [sticky], the title of the section at the top of the list stays pinned to the top
 * until the next section's header pushes it up. Cells get [photoMargin] between them: half on each
 * inner side, none at the row's outer edges, and a top margin except on the first row.
 */
class RecyclerSectionItemDecoration(
        private val headerOffset: Int,
        private val sticky: Boolean,
        private val photoMargin: Int,
        private val sectionCallback: SectionCallback) : RecyclerView.ItemDecoration() {

    interface SectionCallback {
        fun isSection(position: Int): Boolean

        fun getSectionHeader(position: Int): CharSequence

        fun getHorizontalPosition(position: Int): RowItem.Companion.Horizontal

        fun isTop(position: Int): Boolean
    }

    private val backgroundPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = headerOffset * 0.4f
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }

        if (sectionCallback.isSection(position)) {
            outRect.set(0, headerOffset, 0, 0)
            return
        }

        val half = photoMargin / 2
        when (sectionCallback.getHorizontalPosition(position)) {
            RowItem.Companion.Horizontal.LEFT -> {
                outRect.left = 0
                outRect.right = half
            }
            RowItem.Companion.Horizontal.RIGHT -> {
                outRect.left = half
                outRect.right = 0
            }
            RowItem.Companion.Horizontal.MIDDLE -> {
                outRect.left = half
                outRect.right = half
            }
            RowItem.Companion.Horizontal.SINGLE -> {
                outRect.left = 0
                outRect.right = 0
            }
        }
        outRect.top = if (sectionCallback.isTop(position)) 0 else photoMargin
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        // Headers scrolled into view are drawn in the space reserved above their item
        var nextHeaderTop = Int.MAX_VALUE
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || !sectionCallback.isSection(position)) {
                continue
            }
            val top = child.top - headerOffset
            if (top >= 0 && top < nextHeaderTop) {
                nextHeaderTop = top
            }
            drawHeader(canvas, left, right, top, sectionCallback.getSectionHeader(position))
        }

        if (!sticky || parent.childCount == 0) {
            return
        }

        // The section of the first visible item stays on top, pushed up by the next header. When
        // the first item is a header still wholly in view, the section above it is the one pushed.
        val firstChild = parent.getChildAt(0)
        var stickyPosition = parent.getChildAdapterPosition(firstChild)
        if (stickyPosition == RecyclerView.NO_POSITION) {
            return
        }
        if (sectionCallback.isSection(stickyPosition) && firstChild.top - headerOffset >= 0) {
            stickyPosition--
        }
        if (stickyPosition < 0) {
            return
        }
        val title = sectionCallback.getSectionHeader(stickyPosition)
        val top = if (nextHeaderTop < headerOffset) nextHeaderTop - headerOffset else 0
        drawHeader(canvas, left, right, top, title)
    }

    private fun drawHeader(canvas: Canvas, left: Int, right: Int, top: Int, title: CharSequence) {
        if (title.isEmpty()) {
            return
        }
        canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), (top + headerOffset).toFloat(), backgroundPaint)
        val baseline = top + (headerOffset - textPaint.descent() - textPaint.ascent()) / 2
        canvas.drawText(title, 0, title.length, (left + photoMargin * 2).toFloat(), baseline, textPaint)
    }
}
