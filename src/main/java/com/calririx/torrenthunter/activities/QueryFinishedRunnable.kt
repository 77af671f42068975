/*
 * Reacts to a finished query: unless the activity is being destroyed, it hands the finishing work
 * to QueryFinishedUiRunnable on the UI thread.
 */
package com.calririx.torrenthunter.activities

import android.util.Log

internal class QueryFinishedRunnable(
    private val activity: TorrentSearchActivity,
    private val unreachableTrackerNames: List<String>
) : Runnable {
    override fun run() {
        if (this.activity.activityIsDestroying) {
            Log.w(this.activity.tag, "Ignoring onQueryFinished call")
            return
        }
        this.activity.runOnUiThread(QueryFinishedUiRunnable(this.activity, this.unreachableTrackerNames))
    }
}
