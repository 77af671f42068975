/*
 * Sets up a confirmation dialog for cancelling repeatable queries; on OK it either reports nothing
 * to cancel, refuses during scheduling, or cancels them, each with a toast.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface
import com.calririx.torrenthunter.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.longToast

internal class TorrentSearchManagerActivityShowRepeatableQueryCancellationDialog(
        private val activity: TorrentSearchManagerActivity
) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(android.R.string.ok) {
            // cancel repeating queries
            if (activity.adapterIsInitialized && activity.adapter.hasScheduledQueries()) {
                // Cancellation is refused while scheduling is in progress; the user is told and
                // the scheduled queries stay untouched.
                if (activity.isScheduling) {
                    activity.longToast(R.string.cannot_cancel_while_scheduling_message)
                } else {
                    activity.cancelRepeatableQueries()
                    activity.longToast(R.string.repeatable_queries_cancelled_message)
                }
            } else {
                // Reached when the adapter is uninitialized or holds no scheduled queries.
                activity.longToast(R.string.no_repeatable_queries_to_cancel_message)
            }
        }
        builder.negativeButton(android.R.string.cancel) {}
    }
}
