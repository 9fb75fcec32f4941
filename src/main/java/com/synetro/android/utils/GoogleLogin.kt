/*
 * Wraps Google Sign-In for one activity: signIn launches the sign-in screen, and the host activity
 * must forward its onActivityResult here so the returned intent becomes an account for onSucess,
 * or a call to onError on failure. The client is built once, on first use by signIn or logout, and
 * both share it.
 */
package com.synetro.android.utils

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleLogin(val activity: Activity,
                  val onSucess: (GoogleSignInAccount) -> Unit,
                  val onError: () -> Unit) {

  val client: GoogleSignInClient by lazy {
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
        .requestEmail()
        .build()

    GoogleSignIn.getClient(activity, gso)
  }

  fun signIn() {
    activity.startActivityForResult(client.signInIntent, RC_SIGN_IN)
  }

  fun logout() {
    client.signOut()
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
    // Results for other request codes are ignored, so the activity can forward every result here.
    if (requestCode == RC_SIGN_IN) {
      val task : Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
      handleSignIn(task)
    }
  }

  private fun handleSignIn(completedTask: Task<GoogleSignInAccount>) {
    try {
      // Passing ApiException makes a failed sign-in throw that type, so the catch below turns it
      // into onError.
      val account = completedTask.getResult(ApiException::class.java)
      Log.d("Result", "${account.id} ${account.displayName}")
      onSucess(account)
    } catch (e: ApiException) {
      Log.e("GoogleLogin", "Something went wrong while signing G+", e)
      onError()
    }
  }

  companion object {
    /**
     * Request code that pairs the launched sign-in intent with its result in onActivityResult.
     */
    val RC_SIGN_IN = 1031
  }
}
