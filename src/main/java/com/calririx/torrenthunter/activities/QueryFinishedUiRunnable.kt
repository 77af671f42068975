/*
 * Runs on the UI thread after a query ends. It stops the refresh animation, shows a placeholder if
 * nothing was found, reports unreachable trackers, records the query and clears the querying flag.
 */
package com.calririx.torrenthunter.activities

import com.calririx.torrenthunter.util.Device

internal class QueryFinishedUiRunnable(
    private val activity: TorrentSearchActivity,
    private val unreachableTrackerNames: List<String>
) : Runnable {
    override fun run() {
        this.activity.stopRefreshAnimation()

        if (this.activity.torrents.isEmpty()) {
            // With no results, the choice of placeholder depends on whether the device has a
            // network connection.
            if (Device.hasNetworkConnection(this.activity)) {
                this.activity.showMissingResultPlaceholder()
            } else {
                this.activity.showMissingConnectionPlaceholder()
            }
        }

        if (this.unreachableTrackerNames.isNotEmpty() && this.activity.shouldShowUnreachableTrackerInfo()) {
            this.activity.showUnreachableTrackerErrorSnackbar(unreachableTrackerNames)
        }

        this.activity.saveQueryInHistoryList()
        if (this.activity.shouldShowSearchSuggestions()) {
            this.activity.saveQueryInSuggestionList()
        }

        activity.querying = false
    }
}
