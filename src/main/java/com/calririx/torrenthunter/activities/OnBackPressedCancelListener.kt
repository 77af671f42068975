package com.calririx.torrenthunter.activities

import android.content.DialogInterface

/**
 * Stateless, so one shared instance serves every dialog.
 */
internal object OnBackPressedCancelListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Cancelling only dismisses the dialog
    }
}
