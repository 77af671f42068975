/*
 * Opens an options dialog for one history item and applies the edited copy that the dialog
 * returns. Turning repeat on is refused once the number of repeatable items reaches the activity's
 * limit. Otherwise the item is updated in place and redrawn, then saved on the disk executor,
 * where its old scheduled work is also cancelled. Back on the UI thread, the item is scheduled
 * again if it is still repeatable, and a toast describes the change.
 */
package com.calririx.torrenthunter.activities

import android.view.View
import android.widget.Toast
import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.activities.fragments.dialogs.QueryHistoryItemOptionsDialogFragment
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import com.calririx.torrenthunter.services.QuerySchedulerService
import com.calririx.torrenthunter.util.AppExecutors

internal class QueryHistoryItemOptionsListener(
        private val adapter: TorrentSearchManagerActivity.QueryHistoryListAdapter,
        private val queryHistoryItem: QueryHistoryItem,
        private val holder: TorrentSearchManagerActivity.QueryHistoryListAdapter.QueryHistoryListItemViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The dialog edits a copy, so the shown item changes only after the limit check passes.
        QueryHistoryItemOptionsDialogFragment.newInstance(queryHistoryItem.copy()) { updatedQueryHistoryItem ->

            val numberOfRepeatableQueries = adapter.queryHistoryItems.count { it.isRepeatable }

            // Only a switch from off to on counts against the limit. For example, with a limit of
            // 3 and 3 repeatable items, enabling a fourth shows the limit dialog, but editing one
            // of the three does not.
            if (updatedQueryHistoryItem.isRepeatable
                    && (!queryHistoryItem.isRepeatable
                            && numberOfRepeatableQueries >= adapter.activity.maxRepeatableQueries)) {
                adapter.activity.showRepeatableQueryLimitReachedDialog()
            } else {
                // Remember the previous state before applying the edited options.
                val rawQuery = queryHistoryItem.rawQuery
                val wasRepeatable = queryHistoryItem.isRepeatable

                queryHistoryItem.clonePropertiesOf(updatedQueryHistoryItem)

                adapter.notifyItemChanged(holder.adapterPosition)

                AppExecutors.diskIo.execute {
                    adapter.activity.appDatabase.queryHistoryItemDao().update(queryHistoryItem)

                    // Cancelling runs before the UI-thread block is posted, so a rescheduled
                    // query's earlier work is gone before it is scheduled again.
                    if (wasRepeatable) {
                        QuerySchedulerService.cancelUniqueWork(rawQuery)
                    }

                    adapter.activity.runOnUiThread {
                        // If scheduling reports failure, no toast is shown, but the database row
                        // stays updated.
                        if (updatedQueryHistoryItem.isRepeatable &&
                                !adapter.activity.scheduleRepeatableQueries(true, setOf(rawQuery))) {
                            return@runOnUiThread
                        }

                        val messageId = when {
                            wasRepeatable && updatedQueryHistoryItem.isRepeatable -> R.string.repeatable_query_rescheduled_message
                            updatedQueryHistoryItem.isRepeatable -> R.string.repeatable_query_scheduled_message
                            wasRepeatable -> R.string.repeatable_query_cancelled_message
                            else -> R.string.query_not_changed_message
                        }

                        val message = adapter.activity.getString(messageId, rawQuery)

                        Toast.makeText(adapter.activity, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.show(adapter.activity.supportFragmentManager, "")
    }

}
