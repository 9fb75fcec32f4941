/*
 * Splits a list of section items into grid rows of cellsCount cells and remembers, per adapter
 * position, the span, horizontal position and first-row flag. Only update builds this state: it
 * clears rows and rowItems, places each item in turn through createSpan, tags row edges, then
 * flattens the rows into rowItems. The getters only read rowItems, so they give null or defaults
 * until update has run with a non-empty list.
 */
package com.synetro.android.utils

import com.synetro.android.models.ClusterPost
import com.synetro.android.repository.SectionItem

class CellsCountManager(private val cellsCount: Int) {

    companion object {
        /**
         * Spans are fractions of 24: SIX is 4, QUAD is 6, THIRD is 8 and HALF is 12 cells,
         * whatever cellsCount a row is given.
         */
        private const val TOTAL = 24
        const val SIX = TOTAL / 6

        const val QUAD = TOTAL / 4

        const val THIRD = TOTAL / 3

        const val HALF = TOTAL / 2
    }

    private val full
        get() = cellsCount

    private val rows: MutableList<Row> = mutableListOf()
    private val rowItems: MutableList<RowItem> = mutableListOf()

    private var sectionItems = mutableListOf<SectionItem<ClusterPost>>()

    val isEmpty: Boolean
        get() = rowItems.isEmpty()

    fun update(items: MutableList<SectionItem<ClusterPost>>) {
        // An empty list returns early, leaving the previous layout in place rather than clearing
        // it.
        if (items.isEmpty()){
            return
        }

        rows.clear()
        rowItems.clear()
        sectionItems = items

        var i = 0
        // Positions are list indices, and each item adds one RowItem, so item i becomes the i-th
        // entry of rowItems after flattening.
        items.forEach { item -> createSpan(i, item).also { i++ } }

        rows.first().items.forEach { it.isTop = true }

        val rowsItems = rows.map { it.items }
        rowsItems.forEach {
            it.first().positionHorizontal = RowItem.Companion.Horizontal.LEFT
            it.last().positionHorizontal = RowItem.Companion.Horizontal.RIGHT
            // A one-item row first gets LEFT and then RIGHT; this line overrides both with SINGLE.
            if (it.size == 1) {
                it.single().positionHorizontal = RowItem.Companion.Horizontal.SINGLE
            }
        }

        rowItems.addAll(rowsItems.flatten())
    }

    fun getSpan(position: Int) = rowItems.getOrNull(position)?.cellsCount

    /**
     * Out-of-range positions fall back to MIDDLE, while getSpan and isTop return null for them.
     */
    fun getHorizontalPosition(position: Int) = rowItems.getOrNull(position)?.positionHorizontal
            ?: RowItem.Companion.Horizontal.MIDDLE

    fun isTop(position: Int) = rowItems.getOrNull(position)?.isTop

    private fun createSpan(position: Int, sectionItem: SectionItem<ClusterPost>): Int {
        var rowItem = getRowItem(position)

        if (rowItem == null) {
            val span = getSpanSizeForView(position, sectionItem)
            val row = getRowForItem(position, span)

            // For non-headers, missing data would already have thrown in getSpanSizeForView, so
            // the 1.0 default only reaches headers without data.
            val aspectRatio = sectionItem.data?.aspectRatio

            rowItem = RowItem(
                    cellsCount = span,
                    aspectRatio = aspectRatio ?: 1.0
            )

            row.add(rowItem)

            // Expand the row once it is within 3 cells of being full
            if (row.cellsCountSum >= (cellsCount - 3)) {
                row.expandItemsWidth()
            }
        }

        // This is read after the expansion step, so it reflects whatever that step left on the
        // item.
        return rowItem.cellsCount
    }

    private fun getSpanSizeForView(position: Int, sectionItem: SectionItem<ClusterPost>): Int {
        // Headers take a whole row. Other items must carry data, since !! throws on null. For
        // example, an aspect ratio of 0.75 fails the 0.8 test, passes 0.7 and gets QUAD (6 cells),
        // while 0.4 falls through to THIRD (8 cells).
        return if (sectionItem.type == SectionItem.HEADER) {
            full
        } else {
            with(sectionItem.data!!.aspectRatio) {
                when {
                    this > 0.8 -> HALF
                    this > 0.7 -> QUAD
                    this > 0.5 -> SIX
                    else -> THIRD
                }
            }
        }
    }


    /**
     * Finds the first row whose running item total exceeds position and indexes into it. For
     * example, with rows of 2 and 3 items and position 3, the totals are 2 then 5, giving the
     * second row at index 3-(5-3)=1. During update, position equals the number of items already
     * placed, so this returns null and a new item is always created.
     */
    private fun getRowItem(position: Int): RowItem? {
        var prevItemPosition = 0

        fun getRowWithItem(): Row? {
            var target = false

            val filter = rows.filter {
                if (target) {
                    return@filter true
                }

                prevItemPosition += it.items.size

                if (prevItemPosition > position) {
                    target = true
                    return@filter true
                } else {
                    return@filter false
                }
            }

            return filter.firstOrNull()
        }

        val row = getRowWithItem()
        val rowSize = row?.items?.size ?: 0

        // Index of the position inside the found row
        return row?.items?.getOrNull(position - (prevItemPosition - rowSize))
    }

    private fun getRowForItem(position: Int, span: Int): Row {
        fun getRowWithItem(): Row? {
            var target = false
            var prevItemPosition = 0

            val filter = rows.filter {
                if (target) {
                    return@filter true
                }

                prevItemPosition += it.items.size

                // Uses >= so that, with position equal to the number of items placed so far, the
                // current last row is the one found; with no rows yet it finds nothing and a fresh
                // row is started.
                if (prevItemPosition >= position) {
                    target = true
                    return@filter true
                } else {
                    return@filter false
                }
            }

            return filter.firstOrNull()
        }

        var row = getRowWithItem()

        if (row == null) {
            row = Row(cells = cellsCount)
            rows.add(row)

        } else if (row.isFull() || row.cellsCountSum + span > cellsCount) {

            val nextItemPosition = sectionItems.getOrNull(position + 1)

            // Skip when next item is header
            if (nextItemPosition == null || nextItemPosition.type != SectionItem.HEADER) {
                row.expandItemsWidth()
            }

            row = Row(cells = cellsCount)
            rows.add(row)
        }

        return row
    }
}
