/*
 * Fills an Anko alert builder with the two buttons of the back-press confirmation. Yes confirms
 * through the activity, and cancel runs a listener that takes no further action.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface
import com.calririx.torrenthunter.R
import org.jetbrains.anko.AlertBuilder

internal class OnBackPressedDialogBuilder(val activity: TorrentSearchActivity) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton(R.string.yes_button_label, OnBackPressedConfirmListener(this.activity))
        builder.negativeButton(android.R.string.cancel, OnBackPressedCancelListener)
    }
}
