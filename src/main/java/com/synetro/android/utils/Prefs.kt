/*
 * Keeps app settings in a private SharedPreferences file named after the package. It holds the
 * post sort mode as an enum ordinal, plus a flag and a stored FCM token. Setters use apply, so
 * getters see new values at once while the disk write happens in the background.
 */
package com.synetro.android.utils

import android.content.Context
import android.content.SharedPreferences
import com.synetro.android.api.GetClusterPostsRequest

class Prefs(context: Context) {

  companion object {
    const val SORT_MODE = "sort_mode"
    const val FCM_SENT = "fcm_sent"
    const val FCM_TOKEN = "fcm_token"
  }

  private val PREFS_FILENAME = context.packageName + ".prefs"
  val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

  fun getSortMode() : GetClusterPostsRequest.SortAction {
    // The ordinal saved by setSortMode is used as an index, and a missing key gives the first
    // SortAction. Reordering the enum changes what stored values mean.
    return GetClusterPostsRequest.SortAction.values()[prefs.getInt(SORT_MODE, 0)]
  }

  fun setSortMode(value: GetClusterPostsRequest.SortAction) {
    prefs.edit().putInt(SORT_MODE, value.ordinal).apply()
  }

  fun getFcmSent() : Boolean {
    return prefs.getBoolean(FCM_SENT, false)
  }

  fun setFcmSent(value: Boolean) {
    prefs.edit().putBoolean(FCM_SENT, value).apply()
  }

  fun getFcmToken() : String? {
    // Returns null until setFcmToken has stored a token.
    return prefs.getString(FCM_TOKEN, null)
  }

  fun setFcmToken(value: String) {
    prefs.edit().putString(FCM_TOKEN, value).apply()
  }
}
