/*
 * Shows a changelog dialog that can be closed only with its OK button, which reports the press to
 * the hosting activity through ChangelogDialogListener.
 */
package com.calririx.torrenthunter.activities.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calririx.torrenthunter.R

class ChangelogDialogFragment : DialogFragment() {
    /**
     * The hosting activity must implement this, or the cast on OK throws ClassCastException.
     */
    interface ChangelogDialogListener {
        fun handlePositiveChangelogButtonPress()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val dialogBuilder = AlertDialog.Builder(context!!)
        dialogBuilder.setCancelable(false)
        // DialogFragment applies its own cancelable flag to its dialog, so setting only the
        // builder would not stop back-press dismissal.
        isCancelable = false
        dialogBuilder.setTitle(R.string.changelog_dialog_title)
        dialogBuilder.setMessage(R.string.changelog_dialog_content)
        dialogBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
            (activity as ChangelogDialogListener).handlePositiveChangelogButtonPress()
        }

        return dialogBuilder.create()
    }

    companion object {
        fun newInstance(): DialogFragment {
            return ChangelogDialogFragment()
        }
    }
}
