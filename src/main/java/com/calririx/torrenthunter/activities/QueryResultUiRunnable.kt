/*
 * On the UI thread, appends a filtered batch to the activity's torrent list, refreshes the list
 * view and shows a short toast with the batch size.
 */
package com.calririx.torrenthunter.activities

import android.widget.Toast
import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.model.torrent.TorrentInfo

internal class QueryResultUiRunnable(private val activity: TorrentSearchActivity, private val results: List<TorrentInfo>) : Runnable {
    override fun run() {
        activity.torrents.addAll(results)
        activity.updateUiList()

        Toast.makeText(activity, activity.getString(R.string.load_count_msg, this.results.size), Toast.LENGTH_SHORT)
            .show()
    }
}
