/*
 * Gives the limit-reached notice one OK button with an empty handler, so it only acknowledges the
 * message.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object TorrentSearchManagerActivityShowRepeatableQueryLimitReachedDialog : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(android.R.string.ok) {}
    }
}
