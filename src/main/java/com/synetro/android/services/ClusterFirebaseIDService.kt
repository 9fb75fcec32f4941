/*
 * Declares an empty subclass of Firebase's instance-ID service with no behaviour of its own.
 */
package com.synetro.android.services

import com.google.firebase.iid.FirebaseInstanceIdService

class ClusterFirebaseIDService : FirebaseInstanceIdService() {
}
