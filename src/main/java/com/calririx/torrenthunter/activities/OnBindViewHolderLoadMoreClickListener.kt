package com.calririx.torrenthunter.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class OnBindViewHolderLoadMoreClickListener(
    private val adapter: TorrentSearchActivity.TorrentListAdapter,
    private val holder: RecyclerView.ViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The load-more button is hidden only when the search actually starts; otherwise it stays
        // visible and the interval error is shown.
        if (this.adapter.activity.performSearch(tryContinuePrevious = true)) {
            (this.holder as TorrentSearchActivity.TorrentListAdapter.LoaderButtonViewHolder).btnLoadMore.visibility =
                View.INVISIBLE
        } else {
            this.adapter.activity.showRequestIntervalErrorMessage()
        }
    }
}
