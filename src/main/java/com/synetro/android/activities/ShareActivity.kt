/*
 * Adds a replaceFragment extension to AppCompatActivity that swaps the fragment in a container
 * through a small helper that begins and commits one transaction.
 */
package com.synetro.android.activities

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId:Int) {
    supportFragmentManager.inTransaction{ replace(frameId, fragment) }
}

/**
 * Runs the caller's block on a fresh transaction and then commits it, so callers only describe the
 * changes and never forget the commit.
 */
private inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
    val fragmentTransaction = beginTransaction()
    fragmentTransaction.func()
    fragmentTransaction.commit()
}
