package com.calririx.torrenthunter.activities

import android.content.DialogInterface

/**
 * Runs only on the positive button; the activity decides what confirmed back navigation does.
 */
internal class OnBackPressedConfirmListener(val activity: TorrentSearchActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Continues with the default back navigation of the activity
        activity.onBackPressedConfirmed()
    }
}
