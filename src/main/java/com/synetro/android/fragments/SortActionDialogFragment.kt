/*
 * Dialog that lets the user choose a sort order, with the saved mode preselected. Pressing OK
 * stores the choice in Prefs and posts a SortActionEvent for registered subscribers. Cancel leaves
 * everything unchanged.
 */
package com.synetro.android.fragments

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.synetro.android.R
import com.synetro.android.api.GetClusterPostsRequest.SortAction
import com.synetro.android.events.SortActionEvent
import com.synetro.android.utils.Prefs
import de.greenrobot.event.EventBus

class SortActionDialogFragment : DialogFragment() {
    /* Fragment fields ****************************************************************************/

    val prefs: Prefs by lazy { Prefs(context!!) }

    /* Lifecycle **********************************************************************************/

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The row index and the enum ordinal are used interchangeably, so the sort_types array
        // must follow SortAction's declaration order; for example, ordinal 2 checks the third row,
        // and picking row 0 maps back to values()[0].
        var themeChoice = prefs.getSortMode().ordinal

        return AlertDialog.Builder(activity!!)
                .setTitle(R.string.sort)
                .setSingleChoiceItems(R.array.sort_types, themeChoice) { _, which -> themeChoice = which }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val action = SortAction.values()[themeChoice]
                    prefs.setSortMode(action)
                    EventBus.getDefault().post(SortActionEvent(action))
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .create()
    }
}
