/*
 * Resets each given repeatable query's stored results and saves them, then on the UI thread asks
 * the activity to reschedule them by raw query text, with a toast only when scheduling reports
 * success.
 */
package com.calririx.torrenthunter.activities

import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import org.jetbrains.anko.longToast

internal class TorrentSearchManagerActivityRescheduleRepeatableQueries(
        private val activity: TorrentSearchManagerActivity,
        private val repeatableQueryHistoryItems: List<QueryHistoryItem>
) : Runnable {

    override fun run() {
        repeatableQueryHistoryItems.forEach { queryHistoryItem -> queryHistoryItem.resetResultData() }
        activity.appDatabase.queryHistoryItemDao().update(repeatableQueryHistoryItems)

        activity.runOnUiThread {
            // Collecting into a set drops duplicate raw query strings, so identical queries are
            // passed to scheduling once.
            val queries = repeatableQueryHistoryItems.map { repeatableQueryHistoryItem -> repeatableQueryHistoryItem.rawQuery }.toSet()

            if (activity.scheduleRepeatableQueries(reschedule = true, repeatableQueriesToSchedule = queries)) {
                activity.longToast(R.string.repeatable_queries_rescheduled_message)
            }
        }
    }
}
