/*
 * Builds an informational dialog reporting which trackers could not be reached, with a single OK
 * button that only dismisses it. newInstance packs the tracker names and the enabled-tracker count
 * into the arguments, and onCreateDialog reads both back to fill the formatted message.
 */
package com.calririx.torrenthunter.activities.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calririx.torrenthunter.R

class UnreachableTrackerInfoDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val unreachableTrackerNames =
            arguments!!.getStringArrayList(ARG_UNREACHABLE_TRACKER_NAMES)!!
        // Bundle.getInt returns 0 when the key is absent.
        val enabledTrackerCount = arguments!!.getInt(ARG_ENABLED_TRACKER_COUNT)

        val builder = AlertDialog.Builder(context!!)

        builder.setTitle(R.string.unreachable_tracker_info_title)

        // The format string receives the number of unreachable trackers, their names joined with
        // ", ", and the enabled count. For example, ["A", "B"] with 5 becomes 2, "A, B" and 5.
        builder.setMessage(
            getString(
                R.string.unreachable_tracker_info_content,
                unreachableTrackerNames.size,
                unreachableTrackerNames.joinToString(),
                enabledTrackerCount
            )
        )

        builder.setPositiveButton(android.R.string.ok, null)

        return builder.create()
    }

    companion object {
        private const val ARG_UNREACHABLE_TRACKER_NAMES = "ARG_UNREACHABLE_TRACKER_NAMES"
        private const val ARG_ENABLED_TRACKER_COUNT = "ARG_ENABLED_TRACKER_COUNT"

        fun newInstance(
            unreachableTrackerNames: List<String>,
            enabledTrackerCount: Int
        ): DialogFragment {
            return UnreachableTrackerInfoDialogFragment().apply {
                arguments = Bundle().apply {
                    // The list is copied into an ArrayList because putStringArrayList accepts only
                    // that type.
                    putStringArrayList(
                        ARG_UNREACHABLE_TRACKER_NAMES,
                        ArrayList(unreachableTrackerNames)
                    )
                    putInt(ARG_ENABLED_TRACKER_COUNT, enabledTrackerCount)
                }
            }
        }
    }
}
