package com.synetro.android.utils

/**
 * One row of the gallery grid: items side by side whose cell counts (spans) add up to at most
 * [cells]. CellsCountManager fills rows and widens the items of a row that is nearly full.
 */
class Row(val cells: Int) {

    private val rowItems: MutableList<RowItem> = mutableListOf()

    val items: List<RowItem>
        get() = rowItems

    /** Cells taken by the items so far. */
    val cellsCountSum: Int
        get() = rowItems.sumOf { it.cellsCount }

    fun add(item: RowItem) {
        rowItems.add(item)
    }

    fun isFull(): Boolean = cellsCountSum >= cells

    /**
     * Spreads the cells still free over the items, so the row ends exactly at its last cell; the
     * first items get one cell more when the free cells do not divide evenly. 24 cells with items
     * of 8 and 12 become 10 and 14.
     */
    fun expandItemsWidth() {
        val free = cells - cellsCountSum
        if (free <= 0 || rowItems.isEmpty()) {
            return
        }
        val share = free / rowItems.size
        val rest = free % rowItems.size
        rowItems.forEachIndexed { index, item ->
            item.cellsCount += share + if (index < rest) 1 else 0
        }
    }
}
