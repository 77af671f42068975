/*
 * Redraws every history row on the UI thread, but does nothing until the activity's adapter has
 * been initialized.
 */
package com.calririx.torrenthunter.activities

internal class QueryHistoryItemRefreshTask (private val activity: TorrentSearchManagerActivity) : Runnable {

    override fun run() {
        activity.runOnUiThread {
            if (activity.adapterIsInitialized) {
                activity.adapter.notifyDataSetChanged()
            }
        }
    }

}
