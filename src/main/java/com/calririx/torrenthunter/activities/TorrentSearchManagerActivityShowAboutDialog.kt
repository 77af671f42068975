/*
 * Gives the dialog one OK button with an empty handler, so pressing it just closes the dialog.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object TorrentSearchManagerActivityShowAboutDialog : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(android.R.string.ok) {}
    }
}
