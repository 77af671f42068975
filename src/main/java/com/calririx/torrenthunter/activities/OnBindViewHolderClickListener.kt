/*
 * Opens the adapter's torrent action dialog for the row position that was fixed when the listener
 * was created.
 */
package com.calririx.torrenthunter.activities

import android.view.View

internal class OnBindViewHolderClickListener(
    private val adapter: TorrentSearchActivity.TorrentListAdapter,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        adapter.showTorrentActionDialog(position)
    }
}
