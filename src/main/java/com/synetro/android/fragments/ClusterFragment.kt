/*
 * Base fragment that requires its host activity to act as a callback of type T. It stays
 * registered on the default EventBus from onStart to onStop. It also offers helpers to show
 * acknowledgement and confirmation dialogs and to record tracking events through the application
 * instance.
 */
package com.synetro.android.fragments

import android.content.Context
import android.support.v4.app.Fragment
import com.synetro.android.application.ClusterApplication
import com.synetro.android.dialogs.AcknowledgementDialog
import com.synetro.android.dialogs.ConfirmationDialog
import de.greenrobot.event.EventBus

abstract class ClusterFragment<T> : Fragment() {

    /**
     * Set in onAttach to the host activity cast to T, and null until then.
     */
    var callback: T? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        try {
            @Suppress("UNCHECKED_CAST")
            callback = activity as T
        } catch (e: ClassCastException) {
            throw ClassCastException(" " + activity + " must implement callback class")
        }

    }

    public override fun onStart() {
        super.onStart()

        // Subscriber methods of subclasses receive bus events only while the fragment is started,
        // because registration is undone in onStop before super.onStop runs.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        EventBus.getDefault().unregister(this)

        super.onStop()
    }

    protected fun showAcknowledgementDialog(title: String, text: String, requestCode: Int = 1) {
        // Dialogs go on childFragmentManager with a fixed tag, so they belong to this fragment and
        // not to the activity.
        AcknowledgementDialog.newInstance(title, text, requestCode).show(childFragmentManager, "AckDialog")
    }

    protected fun showConfirmationDialog(message: String, positive: String, negative: String, mode: Int) {
        ConfirmationDialog.newInstance(message, positive, negative, mode).show(childFragmentManager, "ConfDialog")
    }

    protected fun trackEvent(eventName: String, map: Map<String, String?>) {
        ClusterApplication.getInstance().trackEvent(eventName, map)
    }
}
