/*
 * Base fragment holding storage-permission request codes and toast helpers that do nothing once
 * the fragment has no context.
 */
package com.synetro.android.fragments.base

import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.widget.Toast

open class BaseFragment : Fragment() {

    companion object {
        const val RC_STORAGE_PERMISSION_PHOTO = 10001
        const val RC_STORAGE_PERMISSION_VIDEO = 10002
        const val RC_STORAGE_PERMISSION_VIDEO_UPLOAD = 10002
    }

    protected fun toast(text: String) {
        context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }

    protected fun toast(@StringRes textResId: Int) {
        context?.let { Toast.makeText(it, textResId, Toast.LENGTH_SHORT).show() }
    }
}
