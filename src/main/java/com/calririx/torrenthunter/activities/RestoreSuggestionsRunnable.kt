/*
 * Loads all query history items through the DAO, then refills the search suggestions with them on
 * the UI thread.
 */
package com.calririx.torrenthunter.activities

internal class RestoreSuggestionsRunnable(private val activity: TorrentSearchActivity) : Runnable {
    override fun run() {
        val queryHistoryItems = this.activity.queryHistoryItemDao.getAll()
        this.activity.runOnUiThread(RestoreSuggestionsItemRunnable(this.activity, queryHistoryItems))
    }
}
