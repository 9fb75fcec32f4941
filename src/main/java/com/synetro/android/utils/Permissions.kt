package com.synetro.android.utils

import android.os.Build

/**
 * True on Android 5.x and older, where permissions are granted at install time and no runtime
 * request is needed.
 */
fun isLollipopOrBellow(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1

/**
 * Handles the result of a runtime permission request made with one of the [AppPermission] request
 * codes: [onGranted] runs when every asked permission was granted, [onDenied] otherwise. Results
 * for request codes that are no AppPermission's are ignored.
 */
fun onRequestPermissionsResultReceived(requestCode: Int,
                                       permissions: Array<out String>,
                                       grantResults: IntArray,
                                       onGranted: () -> Unit,
                                       onDenied: () -> Unit) {
    if (AppPermission.permissions.none { it.requestCode == requestCode }) {
        return
    }
    if (permissions.isNotEmpty() && PermissionUtils.allGranted(grantResults)) {
        onGranted()
    } else {
        onDenied()
    }
}
