package com.synetro.android.repository

/**
 * One entry of the sectioned gallery list: a section HEADER (no data) or a PHOTO carrying its
 * post, with the section it belongs to. Equal when type, data and section are equal.
 */
data class SectionItem<out T>(val type: Int, val data: T?, val section: Section) {
    companion object {
        const val HEADER = 1
        const val PHOTO = 2
    }
}

/**
 * A group of the gallery (an upload day or a photographer); [name] is the header text.
 */
data class Section(val name: String)
