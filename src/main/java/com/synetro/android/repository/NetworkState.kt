package com.synetro.android.repository

/**
 * State of a page load of the gallery list.
 */
enum class NetworkState {
    LOADING,
    LOADED,
    FAILED
}
