/*
 * Reads all history items on the calling thread, then fills the activity's list and stops the
 * loading animation on the UI thread.
 */
package com.calririx.torrenthunter.activities

internal class QueryHistoryListLoadTask (private val activity: TorrentSearchManagerActivity) : Runnable {

    override fun run() {
        val queryHistory = activity.appDatabase.queryHistoryItemDao().getAll()

        activity.runOnUiThread {
            activity.initQueryHistoryList(queryHistory)
            activity.stopLoadingAnimation()
        }
    }

}
