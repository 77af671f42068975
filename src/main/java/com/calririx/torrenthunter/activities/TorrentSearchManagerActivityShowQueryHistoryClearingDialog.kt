/*
 * Sets up a confirmation dialog for wiping query history: on OK, database deletion and
 * repeatable-query cancellation run on the disk executor, while suggestions and the adapter list
 * are cleared immediately on the calling thread.
 */
package com.calririx.torrenthunter.activities

import android.content.DialogInterface
import com.calririx.torrenthunter.util.AppExecutors
import org.jetbrains.anko.AlertBuilder

internal class TorrentSearchManagerActivityShowQueryHistoryClearingDialog(
        private val activity: TorrentSearchManagerActivity
) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(android.R.string.ok) {
            // delete all query history from database
            if (activity.adapterIsInitialized) {
                AppExecutors.diskIo.submit {
                    activity.appDatabase.queryHistoryItemDao().deleteAll()
                    activity.cancelRepeatableQueries()
                }

                // clear query history from memory
                activity.searchSuggestions.clearHistory()
                activity.adapter.clearQueryHistoryItems()
            }
        }
        builder.negativeButton(android.R.string.cancel) {}
    }
}
