/*
 * Handles a tap on a history row by passing its raw query on. When the manager was started from a
 * notification, it opens a new search screen with that query. Otherwise it puts the query on the
 * manager's own intent and finishes.
 */
package com.calririx.torrenthunter.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem

internal class OpenQueryHistoryItemListener(
        private val adapter: TorrentSearchManagerActivity.QueryHistoryListAdapter,
        private val queryHistoryItem: QueryHistoryItem
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The result is set before the branch. In the else branch the query extra is then added to
        // this same intent object before finish.
        adapter.activity.setResult(Activity.RESULT_OK, adapter.activity.intent)

        val rawQuery = queryHistoryItem.rawQuery

        val startedViaNotification = adapter.activity.intent
                .getBooleanExtra(TorrentSearchManagerActivity.EXTRA_STARTED_VIA_NOTIFICATION, false)

        if (startedViaNotification) {
            val intent = Intent(adapter.context, TorrentSearchActivity::class.java)

            intent.putExtra(TorrentSearchActivity.QUERY_EXTRA, rawQuery)

            adapter.activity.startActivity(intent)
        } else {
            adapter.activity.intent.putExtra(TorrentSearchActivity.QUERY_EXTRA, rawQuery)

            adapter.activity.finish()
        }
    }

}
