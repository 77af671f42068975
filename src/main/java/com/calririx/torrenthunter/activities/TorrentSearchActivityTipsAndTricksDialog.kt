/*
 * Sets up the tips-and-tricks dialog with a single OK button whose click is handled by
 * TorrentSearchActivityTipsAndTricksOk.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object TorrentSearchActivityTipsAndTricksDialog : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) =
        builder.positiveButton(android.R.string.ok, TorrentSearchActivityTipsAndTricksOk)
}
