/*
 * Builds an issue-report email from the activity's app label and the device SDK level, then has
 * the activity open an email screen.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface
import android.os.Build

class TorrentSearchActivityStartIssueReportPositive(
        private val activity: TorrentSearchActivity
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        val emailSubject = "${activity.appLabel} - issue report"
        // trimIndent removes the shared leading indent, so each template line starts flush left in
        // the email body.
        val emailText = """
                    Detected Android version code: ${Build.VERSION.SDK_INT}
                    My location: <city/state/country>
                    My issue: <description>""".trimIndent()
        activity.startEmailActivity(emailSubject, emailText)
    }
}
