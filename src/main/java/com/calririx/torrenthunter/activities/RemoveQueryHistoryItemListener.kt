/*
 * Removes a history item after the user confirms in an alert, unless that query is being scheduled
 * right now. On confirmation, the database row is deleted and search suggestions are restored on
 * the disk executor. The query's scheduled work is then cancelled and the row is taken out of the
 * adapter, and the empty placeholder is shown when no rows remain.
 */
package com.calririx.torrenthunter.activities

import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import com.calririx.torrenthunter.services.QuerySchedulerService
import com.calririx.torrenthunter.util.AppExecutors
import org.jetbrains.anko.alert

internal class RemoveQueryHistoryItemListener(
        private val adapter: TorrentSearchManagerActivity.QueryHistoryListAdapter,
        private val queryHistoryItem: QueryHistoryItem,
        private val holder: TorrentSearchManagerActivity.QueryHistoryListAdapter.QueryHistoryListItemViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        val activity = this.adapter.activity

        if (activity.isBeingScheduled(queryHistoryItem.rawQuery)) {
            Toast.makeText(activity, R.string.cannot_remove_items_while_scheduling_message, Toast.LENGTH_LONG).show()

            return
        }

        activity.alert(
                R.string.query_history_item_removal_dialog_content,
                R.string.query_history_item_removal_dialog_title
        ) {
            positiveButton(android.R.string.ok) {
                AppExecutors.diskIo.execute {
                    activity.appDatabase.queryHistoryItemDao().delete(queryHistoryItem)

                    activity.restoreSearchSuggestions()
                }

                QuerySchedulerService.cancelUniqueWork(queryHistoryItem.rawQuery)

                // The position is read when OK is pressed, so it reflects any earlier removals.
                // NO_POSITION means the row is no longer bound; deletion and cancellation have
                // already run, so only the in-memory list is left unchanged.
                val targetIndex = holder.adapterPosition
                if (targetIndex == RecyclerView.NO_POSITION) return@positiveButton

                adapter.queryHistoryItems.removeAt(targetIndex)
                adapter.notifyItemRemoved(targetIndex)

                if (adapter.queryHistoryItems.isEmpty()) {
                    activity.showEmptyQueryHistoryPlaceholder()
                }
            }

            negativeButton(android.R.string.cancel) {  }
        }.show()
    }

}
