/*
 * Cancel handler for the issue-report dialog; invoke ignores the dialog and does nothing.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface

object TorrentSearchActivityStartIssueReportNegative : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
