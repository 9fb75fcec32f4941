/*
 * Adds a LiveData extension that detaches an observer and then attaches it again under the given
 * lifecycle owner.
 */
@file:JvmName("PhotoGalleryViewModelKt")

package com.synetro.android.viewmodel

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer

fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<T>) {
    removeObserver(observer)
    observe(owner, observer)
}
