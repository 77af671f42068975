/*
 * Filters one batch of query results and passes it to the UI thread, unless the activity is being
 * destroyed or nothing remains.
 */
package com.calririx.torrenthunter.activities

import android.util.Log
import com.calririx.torrenthunter.model.torrent.TorrentInfo

internal class QueryResultRunnable(
    private val activity: TorrentSearchActivity,
    private val queryResult: List<TorrentInfo>
) : Runnable {

    override fun run() {
        if (this.activity.activityIsDestroying) {
            Log.w(this.activity.tag, "Ignoring onQueryResult call")
            return
        }

        val shownResults = if (this.activity.shouldShowSeedlessTorrents()) {
            this.queryResult
        } else {
            // Unless seedless torrents are to be shown, only entries with at least one seeder
            // remain.
            this.queryResult.filter { it.seeders > 0 }
        }

        if (shownResults.isEmpty()) {
            return
        }

        this.activity.runOnUiThread(QueryResultUiRunnable(this.activity, shownResults))
    }
}
