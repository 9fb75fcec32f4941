/*
 * Answers runtime permission questions: whether storage permissions are currently granted for a
 * context, and whether a permission-request result array reports every permission as granted.
 */
package com.synetro.android.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat

object PermissionUtils {

  @JvmStatic
  fun writeExternalStorageGranted(context: Context) : Boolean {
    return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
  }

  @JvmStatic
  fun writeReadExternalStorageGranted(context: Context) : Boolean {
    // READ_EXTERNAL_STORAGE only exists from API 16, so older devices check write access alone.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          && granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
    } else {
      granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
  }

  private fun granted(context: Context, permission: String) : Boolean {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
  }

  @JvmStatic
  fun allGranted(grantResults: IntArray) : Boolean {
    // The isNotEmpty check is needed because all on an empty array returns true, so an empty
    // result would otherwise count as granted.
    return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
  }
}
