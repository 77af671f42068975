/*
 * Shows a dialog for picking a search result sort field (submission date, size or seeds) and an
 * ascending/descending switch, starting from a SortingOption passed in the fragment arguments.
 * onCreateDialog reads that option, builds the AlertDialog around the inflated view and presets
 * its controls. Only the OK button reports the chosen radio buttons and switch state back to the
 * hosting activity, through TorrentSearchSortingDialogListener.
 */
package com.calririx.torrenthunter.activities.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.model.tracker.SortingOption

class TorrentSearchSortingDialogFragment : DialogFragment() {

    /**
     * Inflated once per fragment instance on first access, with no parent root, so later lookups
     * and handleSortingChanges read the same widgets the dialog shows.
     */
    private val mView: View by lazy {
        activity!!.layoutInflater.inflate(R.layout.activity_torrent_search_sorting_dialog, null)
    }

    /**
     * Assigned in onCreateDialog before getConfiguredView reads it; reading it earlier throws.
     */
    private lateinit var mSortingOption: SortingOption

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Requires arguments built by newInstance; a missing bundle fails on the non-null
        // assertion, and a wrong type fails on the cast.
        mSortingOption = arguments!!.getSerializable(ARG_SORTING_OPTIONS) as SortingOption

        val builder = AlertDialog.Builder(context!!)

        builder.setTitle(R.string.sorting_dialog_label)

        // Cancel has no listener, so it closes the dialog without notifying the activity.
        builder.setPositiveButton(android.R.string.ok) { _, _ -> handleSortingChanges() }
        builder.setNegativeButton(android.R.string.cancel, null)

        builder.setView(getConfiguredView())

        return builder.create()
    }

    private fun getConfiguredView(): View {
        // The listeners are attached before the initial state is applied below, so presetting the
        // seeds radio button already locks the switch. The label is refreshed only when the
        // switch's checked state actually changes.
        mView.findViewById<Switch>(R.id.swDescending).setOnCheckedChangeListener { _, isChecked ->
            updateSortingOrderSwitchLabel(
                isChecked
            )
        }

        // Sorting by seeds is always descending, so the order switch is locked while it is selected
        mView.findViewById<RadioButton>(R.id.rbSeeds).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mView.findViewById<Switch>(R.id.swDescending).apply {
                    isEnabled = false
                    this.isChecked = true
                }
            } else {
                mView.findViewById<Switch>(R.id.swDescending).isEnabled = true
            }
        }

        // Each option pair picks one radio button, and the _DESC variant turns the switch on. For
        // example, SIZE_DESC checks rbSize and sets the switch to true, while SIZE sets it to
        // false.
        when (mSortingOption) {
            SortingOption.SUBMISSION_DATE, SortingOption.SUBMISSION_DATE_DESC -> {
                mView.findViewById<RadioButton>(R.id.rbSubmissionDate).isChecked = true
                mView.findViewById<Switch>(R.id.swDescending).isChecked =
                    mSortingOption == SortingOption.SUBMISSION_DATE_DESC
            }
            SortingOption.SIZE, SortingOption.SIZE_DESC -> {
                mView.findViewById<RadioButton>(R.id.rbSize).isChecked = true
                mView.findViewById<Switch>(R.id.swDescending).isChecked =
                    mSortingOption == SortingOption.SIZE_DESC
            }
            SortingOption.SEEDS, SortingOption.SEEDS_DESC -> {
                mView.findViewById<RadioButton>(R.id.rbSeeds).isChecked = true
                mView.findViewById<Switch>(R.id.swDescending).isChecked =
                    mSortingOption == SortingOption.SEEDS_DESC
            }
        }

        return mView
    }

    private fun updateSortingOrderSwitchLabel(isChecked: Boolean) {
        mView.findViewById<Switch>(R.id.swDescending).text =
            getString(if (isChecked) R.string.sorting_dialog_descending_label else R.string.sorting_dialog_ascending_label)
    }

    private fun handleSortingChanges() {
        // The hosting activity must implement the listener, or this cast throws when OK is
        // pressed.
        val listener = activity as TorrentSearchSortingDialogListener
        listener.handleSortingOptionChanges(
            mView.findViewById<RadioButton>(R.id.rbSubmissionDate).isChecked,
            mView.findViewById<RadioButton>(R.id.rbSize).isChecked,
            mView.findViewById<RadioButton>(R.id.rbSeeds).isChecked,
            mView.findViewById<Switch>(R.id.swDescending).isChecked
        )
    }

    /**
     * The three field flags are passed as they stand, so receivers decode which one is set;
     * descending carries the switch state.
     */
    interface TorrentSearchSortingDialogListener {
        fun handleSortingOptionChanges(
            byDate: Boolean,
            bySize: Boolean,
            bySeeds: Boolean,
            descending: Boolean
        )
    }

    companion object {
        const val ARG_SORTING_OPTIONS = "arg_sorting_options"

        /**
         * Stores the option as a Serializable argument so onCreateDialog can read it back.
         */
        fun newInstance(sortingOption: SortingOption): DialogFragment {
            val dialogFragment = TorrentSearchSortingDialogFragment()
            dialogFragment.arguments = Bundle().apply {
                putSerializable(ARG_SORTING_OPTIONS, sortingOption)
            }

            return dialogFragment
        }
    }
}
