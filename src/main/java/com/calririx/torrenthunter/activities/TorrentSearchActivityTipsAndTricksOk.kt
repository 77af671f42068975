package com.calririx.torrenthunter.activities

import android.content.DialogInterface

/**
 * Stateless, so one shared instance serves every dialog.
 */
object TorrentSearchActivityTipsAndTricksOk : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Dismissing the dialog needs no further action
    }
}
