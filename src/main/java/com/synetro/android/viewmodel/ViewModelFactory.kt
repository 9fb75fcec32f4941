/*
 * Hands the view model provider a PhotoGalleryViewModel built from the stored cluster id and
 * context, whatever model class is requested.
 */
package com.synetro.android.viewmodel

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.content.Context

class ViewModelFactory(val clusterId: String, val context: Context)
    : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return PhotoGalleryViewModel(clusterId, context) as T
    }
}
