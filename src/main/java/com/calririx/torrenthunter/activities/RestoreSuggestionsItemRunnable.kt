/*
 * Feeds each stored history item's raw query back into the activity's search suggestions, with one
 * saveRecentQuery call per item.
 */
package com.calririx.torrenthunter.activities

import com.calririx.torrenthunter.dal.entities.QueryHistoryItem

internal class RestoreSuggestionsItemRunnable(
    private val activity: TorrentSearchActivity,
    private val queryHistoryItems: List<QueryHistoryItem>
) : Runnable {
    override fun run() {
        for (item in this.queryHistoryItems) {
            activity.searchSuggestions.saveRecentQuery(item.rawQuery, null)
        }
    }
}
