/*
 * Handles taps on the load-more button by asking the activity to continue the previous search.
 */
package com.calririx.torrenthunter.activities

import android.view.View

internal class OnBindViewHolderLoadMoreClickListener(
    private val adapter: TorrentSearchActivity.TorrentListAdapter,
    private val holder: TorrentSearchActivity.TorrentListAdapter.LoaderButtonViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        // A false result shows the request-interval message instead and leaves the button visible.
        if (this.adapter.activity.performSearch(tryContinuePrevious = true)) {
            this.holder.btnLoadMore.visibility = View.INVISIBLE
        } else {
            this.adapter.activity.showRequestIntervalErrorMessage()
        }
    }
}
