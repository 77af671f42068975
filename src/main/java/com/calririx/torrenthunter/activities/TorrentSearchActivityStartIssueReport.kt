/*
 * Fills an Anko alert builder for the issue-report dialog, giving it an OK button and a Cancel
 * button.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class TorrentSearchActivityStartIssueReport(private val activity: TorrentSearchActivity)
    : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        // OK passes the activity on, so the handler can compose and send the report email.
        builder.positiveButton(android.R.string.ok, TorrentSearchActivityStartIssueReportPositive(activity))
        builder.negativeButton(android.R.string.cancel, TorrentSearchActivityStartIssueReportNegative)
    }
}
