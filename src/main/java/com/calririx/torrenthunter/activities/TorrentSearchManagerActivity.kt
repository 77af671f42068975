/*
 * Shows the user's stored torrent query history as a list and lets them rerun, make repeatable,
 * remove or clear queries, while driving background scheduling of repeatable queries behind a
 * progress bar. LiveData from the app database feeds initQueryHistoryList, which builds the inner
 * adapter once and afterwards only replaces its items; swipe-to-refresh reloads the same list on
 * the disk executor. Work changes reported by QuerySchedulerService update the adapter's scheduled
 * set and shrink unscheduledQueries, advancing the progress bar until nothing is waiting and
 * isScheduling is reset. isScheduling and unscheduledQueries are shared by the activity and the
 * adapter to block a second scheduling run and any removal while one runs. A single-thread timer
 * rebinds rows every minute and is shut down in onDestroy.
 */
package com.calririx.torrenthunter.activities

import android.content.SearchRecentSuggestionsProvider
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.SearchRecentSuggestions
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.dal.AppDatabase
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import com.calririx.torrenthunter.services.QuerySchedulerService
import com.calririx.torrenthunter.util.AppExecutors
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.alert
import org.ocpsoft.prettytime.PrettyTime

/**
 * Hosts the history list; the adapter is an inner class so its rows can read and change the
 * activity's scheduling state directly.
 */
class TorrentSearchManagerActivity : AppCompatActivity() {

    companion object {

        const val EXTRA_STARTED_VIA_NOTIFICATION = "extra_started_via_notification"
    }


    lateinit var adapter: QueryHistoryListAdapter
    /**
     * Guards every use of the lateinit adapter, because the work observer, the refresh timer and
     * the menu actions can all run before the first history load has created it.
     */
    var adapterIsInitialized = false
    private lateinit var itemRefreshExecutor: ScheduledExecutorService
    /**
     * Set true only by scheduleRepeatableQueries and set false only by the work observer once no
     * requested query is still waiting; while true, scheduling, row removal and history clearing
     * are refused.
     */
    var isScheduling = false



    /**
     * Upper bound on repeatable items; btnEdit checks it before making another item repeatable,
     * and the limit dialog puts it into its message.
     */
    val maxRepeatableQueries = 5

    /**
     * Delay in minutes, used both as the first delay and as the gap between refresh runs of the
     * row timer.
     */
    private val queryHistoryItemRefreshInterval = 1L



    /**
     * The app database provides access to the user's torrent query history.
     */
    internal val appDatabase by lazy { AppDatabase.getInstance(this) }


    /**
     * Set of queries that are currently not scheduled. If the number of currently scheduled queries is less than the
     * total number of repeatable queries this means that some newly set queries were not yet assigned schedules and are
     * part of this waiting list.
     */
    private val unscheduledQueries: MutableSet<String> by lazy { mutableSetOf<String>() }


    /**
     * The class responsible for managing user search suggestions and their persistent storage.
     */
    internal val searchSuggestions by lazy {

        SearchRecentSuggestions(
            this,
            getString(R.string.search_suggestion_authority),
            SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
        )
    }


    /**
     * Flag whether to enable feeding the search view with previously entered queries.
     */
    private val useSearchSuggestions by lazy {

        PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.pref_show_search_suggestions_key), true)
    }



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_torrent_search_manager)

        with(findViewById<Toolbar>(R.id.toolbar)) {

            setSupportActionBar(this)
            // The action bar was set on the line above, so the non-null assertion cannot fail
            // here.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }


        // Observers are registered before the timer and the UI handlers, and each of them checks
        // adapterIsInitialized, so early callbacks that arrive before the first list load do
        // nothing.
        initQueryHistoryItemObserver()
        initScheduledQueryObserver()
        initQueryHistoryItemRefreshTimer()
        setupUiInteraction()
    }


    private fun initQueryHistoryItemObserver() {

        // Bound to this activity's lifecycle, so every change to the stored history calls
        // initQueryHistoryList with the full current list on the main thread.
        appDatabase.queryHistoryItemDao().getAllLiveData().observe(this, Observer(::initQueryHistoryList))
    }


    private fun initScheduledQueryObserver() {

        // Callbacks that arrive before the adapter exists are dropped; the scheduled names are
        // read again from the service rather than from the reported work infos.
        QuerySchedulerService.observeWorkChanges(this, Observer { workInfos ->

            if(!adapterIsInitialized) return@Observer

            val scheduledQueries = QuerySchedulerService.scheduledQueryNames

            adapter.updateScheduledQueries(scheduledQueries)


            // Taken before unscheduledQueries is replaced below, so the difference from the
            // remaining size equals the number of queries that became scheduled since the last
            // callback.
            val totalUnscheduledQueries = unscheduledQueries.size

            with(unscheduledQueries - scheduledQueries) remaining@{


                if(isScheduling) {

                    // Example: waiting {a, b, c} and the service now reports {a} as scheduled, so
                    // remaining is {b, c} and the bar advances by 3 - 2 = 1.
                    findViewById<ProgressBar>(R.id.pbScheduler)
                        .incrementProgressBy(totalUnscheduledQueries - size)


                    if(isEmpty()) {

                        isScheduling = false
                        hideProgressBar()
                    }


                }


                // The waiting set keeps only the names not yet reported as scheduled, so
                // isBeingScheduled stops refusing a row once its work shows up.
                with(unscheduledQueries) {

                    clear()
                    addAll(this@remaining)
                }
            }
        })
    }


    private fun initQueryHistoryItemRefreshTimer() {

        // Runs on its own thread, which is why the task below has to post back to the UI thread
        // before it touches the adapter.
        itemRefreshExecutor = Executors.newSingleThreadScheduledExecutor()

        // Periodically rebind the items so that the relative times stay current.
        itemRefreshExecutor.scheduleWithFixedDelay(QueryHistoryItemRefreshTask(this),
            queryHistoryItemRefreshInterval,
            queryHistoryItemRefreshInterval,
            TimeUnit.MINUTES)
    }


    private fun setupUiInteraction() {

        // Pull-to-refresh bypasses LiveData and reads the table once directly.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { loadQueryHistoryList() }
    }


    private fun loadQueryHistoryList() {

        startLoadingAnimation()
        AppExecutors.diskIo.execute(QueryHistoryListLoadTask(this))
    }


    internal fun initQueryHistoryList(queryHistoryItems: List<QueryHistoryItem>) {

        // Newest first; an empty result swaps the list for the placeholder text and leaves any
        // existing adapter contents untouched.
        with(queryHistoryItems.sortedByDescending { it.dateLastPerformed }){

            if(isEmpty()) {

                showEmptyQueryHistoryPlaceholder()

            }

            else {

                findViewById<RecyclerView>(R.id.rvQueryHistoryList).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvEmptyQueryHistory).visibility = View.GONE


                if (adapterIsInitialized) {

                    // After the first load the same adapter is reused, so its scheduled set and
                    // the RecyclerView's scroll state survive refreshes.
                    adapter.updateQueryHistoryItems(this)
                }


                else {

                    // The adapter copies the list again, so later edits in the adapter never touch
                    // this sorted list.
                    adapter = QueryHistoryListAdapter(this.toMutableList())
                    findViewById<RecyclerView>(R.id.rvQueryHistoryList).adapter = adapter
                    adapterIsInitialized = true

                    findViewById<RecyclerView>(R.id.rvQueryHistoryList).layoutManager = LinearLayoutManager(this@TorrentSearchManagerActivity)
                }
            }

        }
    }


    internal fun showEmptyQueryHistoryPlaceholder() {

        findViewById<RecyclerView>(R.id.rvQueryHistoryList).visibility = View.GONE
        findViewById<TextView>(R.id.tvEmptyQueryHistory).visibility = View.VISIBLE
    }


    private fun startLoadingAnimation() {

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
    }


    internal fun stopLoadingAnimation() {

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }


    private fun showProgressBar() {

        findViewById<ConstraintLayout>(R.id.clProgressBar).visibility = View.VISIBLE
    }


    private fun hideProgressBar() {

        // INVISIBLE rather than GONE keeps the bar's space reserved, so the layout does not shift
        // when scheduling finishes.
        findViewById<ConstraintLayout>(R.id.clProgressBar).visibility = View.INVISIBLE
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.menu_activity_torrent_manager, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when(item.itemId) {

            R.id.menu_reschedule_repeatable_queries -> rescheduleRepeatableQueries()
            R.id.menu_cancel_repeatable_queries -> showRepeatableQueryCancellationDialog()
            R.id.menu_repeatable_queries_about -> showAboutDialog()
            R.id.menu_clear_query_history -> showQueryHistoryClearingDialog()
        }

        // Menu actions are dispatched first, then the result of the superclass call is returned
        // whatever branch ran.
        return super.onOptionsItemSelected(item)
    }


    override fun onDestroy() {

        super.onDestroy()

        // Stops the minute timer so it no longer posts rebinds once the activity is destroyed.
        itemRefreshExecutor.shutdown()
    }


    private fun showAboutDialog() {

        alert(R.string.repeatable_queries_about_dialog_content,
            R.string.repeatable_queries_about_dialog_title,
            TorrentSearchManagerActivityShowAboutDialog)
            .show()
    }


    private fun showQueryHistoryClearingDialog() {

        // Clearing is refused while scheduling, as it would take away rows that the waiting set
        // and progress bar still count.
        if(isScheduling) {

            Toast.makeText(this,
                R.string.cannot_remove_items_while_scheduling_message,
                Toast.LENGTH_LONG).show()

            return
        }

        alert(R.string.query_history_clearing_dialog_content,
            R.string.query_history_clearing_dialog_title,
            TorrentSearchManagerActivityShowQueryHistoryClearingDialog(this))
            .show()
    }


    private fun showRepeatableQueryCancellationDialog() {

        alert(R.string.repeatable_query_cancellation_dialog_content,
            R.string.repeatable_query_cancellation_dialog_title,
            TorrentSearchManagerActivityShowRepeatableQueryCancellationDialog(this))
            .show()
    }


    private fun rescheduleRepeatableQueries() {

        // Nothing can be rescheduled before the first load or when no item is repeatable, so the
        // user gets a toast instead.
        if(!adapterIsInitialized || !adapter.hasRepeatableQueries()) {

            Toast.makeText(this,
                R.string.no_repeatable_queries_to_reschedule_message,
                Toast.LENGTH_LONG).show()

            return
        }

        // The filtered list is a new copy taken on the UI thread; the items' result data is reset
        // and stored on the disk executor before scheduling returns to the UI thread.
        AppExecutors.diskIo.execute(
            TorrentSearchManagerActivityRescheduleRepeatableQueries(this, adapter.getRepeatableQueryHistoryItems()))
    }


    internal fun isBeingScheduled(rawQuery: String) = unscheduledQueries.contains(rawQuery)


    internal fun cancelRepeatableQueries() {

        QuerySchedulerService.cancelWork()
    }


    /**
     * Returns false and does nothing if a run is already in progress, otherwise starts one and
     * returns true; the adapter must already exist because the progress maximum is read from it.
     */
    internal fun scheduleRepeatableQueries(reschedule: Boolean = false, repeatableQueriesToSchedule: Set<String>): Boolean {

        // Do not initiate scheduling if scheduling is already in progress.
        if(isScheduling) {

            Toast.makeText(this,
                R.string.scheduling_already_in_progress_message,
                Toast.LENGTH_LONG).show()

            return false
        }


        isScheduling = true


        findViewById<ProgressBar>(R.id.pbScheduler).apply {

            progress = 0
            // The maximum is the adapter's current count of repeatable items, while the waiting
            // set below holds exactly the requested queries.
            this.max = adapter.getRepeatableQueryCount()
        }

        showProgressBar()


        // Filled before startWork so the first work-change callback can measure progress against
        // the full set.
        with(unscheduledQueries) {

            clear()
            addAll(repeatableQueriesToSchedule)
        }


        // In reschedule mode each query's existing unique work is cancelled first, so startWork
        // enqueues it again from scratch.
        if(reschedule) {

            for (queryText in repeatableQueriesToSchedule) {

                QuerySchedulerService.cancelUniqueWork(queryText)
            }
        }

        QuerySchedulerService.startWork(this, repeatableQueriesToSchedule)

        return true
    }


    internal fun showRepeatableQueryLimitReachedDialog() {

        // The limit is formatted into the dialog text, so the message matches
        // maxRepeatableQueries.
        val dialogContent = getString(R.string.repeatable_query_limit_reached_dialog_content,
            maxRepeatableQueries)

        val dialogTitle = getString(R.string.repeatable_query_limit_reached_dialog_tile)

        alert(dialogContent, dialogTitle, TorrentSearchManagerActivityShowRepeatableQueryLimitReachedDialog)
            .show()
    }


    internal fun restoreSearchSuggestions() {

        // The preference defaults to true when it has never been set, so suggestions are restored
        // unless the user turned them off.
        if(!useSearchSuggestions) {

            return
        }

        // History is cleared on the calling thread, then each stored raw query is saved again on
        // the disk executor, so the suggestions end up matching the database.
        searchSuggestions.clearHistory()

        AppExecutors.diskIo.submit {

            for (rawQuery in appDatabase.queryHistoryItemDao().getAllRawQueries()) {

                searchSuggestions.saveRecentQuery(rawQuery, null)
            }
        }
    }


    /**
     * Keeps its own mutable copy of the items plus the set of query names the scheduler reports as
     * scheduled, and reads the activity's state for limits and scheduling.
     */
    inner class QueryHistoryListAdapter(

        queryHistoryItems: List<QueryHistoryItem>

    ): RecyclerView.Adapter<QueryHistoryListAdapter.QueryHistoryListItemViewHolder>() {

        val context = this@TorrentSearchManagerActivity
        val activity = this@TorrentSearchManagerActivity
        private val prettyTime by lazy { PrettyTime() }
        /**
         * Filled only through updateScheduledQueries; rows whose raw query is absent show the
         * cancelled label.
         */
        private val scheduledQueries: MutableSet<String> by lazy { mutableSetOf<String>() }

        val queryHistoryItems = queryHistoryItems.toMutableList()


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueryHistoryListItemViewHolder  {

            return LayoutInflater.from(context).inflate(R.layout.activity_torrent_search_manager_list_item, parent, false)
                .let { QueryHistoryListItemViewHolder(it) }
        }


        override fun getItemCount() = queryHistoryItems.size


        override fun onBindViewHolder(holder: QueryHistoryListItemViewHolder, position: Int) {

            val queryHistoryItem = queryHistoryItems[position]

            with(holder) {

                tvQuery.text = queryHistoryItem.rawQuery

                // Example: a null count shows n/a, 21 shows 20+, 1 shows 1 and 0 shows 0.
                tvLastResultCount.text = with(queryHistoryItem.lastResultCount) {

                    when {

                        this == null -> "n/a"
                        this > 20 -> "20+"
                        else -> this.toString()
                    }
                }

                // Relative wording that goes stale, which is why the activity timer rebinds all
                // rows every minute.
                tvLastPerformed.text = prettyTime.format(queryHistoryItem.dateLastPerformed)


                tvTimesRepeated.text = when(queryHistoryItem.isRepeatable) {

                    true -> queryHistoryItem.timesRepeated.toString()
                    false -> "n/a"
                }


                if(queryHistoryItem.isRepeatable) {

                    with(tvIsRepeatable) {

                        visibility = View.VISIBLE
                        this.text = "(${this@TorrentSearchManagerActivity.getString(R.string.repeatable_query_type_label)})"
                    }


                    clRepeatableInfo.isVisible = true

                    // The scheduled or cancelled label and its colour both depend on whether the
                    // scheduler has reported this raw query.
                    with(scheduledQueries.contains(queryHistoryItem.rawQuery)) {

                        tvIsScheduled.text = when(this) {

                            true -> getString(R.string.repeatable_status_scheduled_label)
                            false -> getString(R.string.repeatable_status_cancelled_label)
                        }

                        tvIsScheduled.setTextColor(when(this) {

                            true -> Color.parseColor("#009900")
                            false -> Color.RED
                        })
                    }

                }


                else {

                    // isGone collapses the repeatable block, while the label only turns invisible
                    // and keeps its space in the row.
                    clRepeatableInfo.isGone = true
                    tvIsRepeatable.visibility = View.INVISIBLE
                }

                btnSearch.setOnClickListener(OpenQueryHistoryItemListener(this@QueryHistoryListAdapter, queryHistoryItem))

                btnEdit.setOnClickListener(QueryHistoryItemOptionsListener(this@QueryHistoryListAdapter, queryHistoryItem, holder))

                btnRemove.setOnClickListener(RemoveQueryHistoryItemListener(this@QueryHistoryListAdapter, queryHistoryItem, holder))
            }
        }


        inner class QueryHistoryListItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            val tvQuery: TextView = itemView.findViewById(R.id.tvQuery)
            val tvIsRepeatable: TextView = itemView.findViewById(R.id.tvIsRepeatable)
            val tvLastResultCount: TextView = itemView.findViewById(R.id.tvLastResultCount)
            val tvLastPerformed: TextView = itemView.findViewById(R.id.tvLastPerformed)
            val tvTimesRepeated: TextView = itemView.findViewById(R.id.tvTimesRepeated)
            val tvTimesRepeatedLbl: TextView = itemView.findViewById(R.id.tvTimesRepeatedLbl)
            val clRepeatableInfo: ConstraintLayout = itemView.findViewById(R.id.clRepeatableInfo)
            /**
             * Looked up inside the repeatable info block, which holds the scheduled status label.
             */
            val tvIsScheduled: TextView = clRepeatableInfo.findViewById(R.id.tvIsScheduled)
            val btnSearch: AppCompatImageButton = itemView.findViewById(R.id.btnSearch)
            val btnEdit: AppCompatImageButton = itemView.findViewById(R.id.btnEdit)
            val btnRemove: AppCompatImageButton = itemView.findViewById(R.id.btnRemove)
        }


        /**
         * Sync the scheduled queries set and update the views corresponding to repeatable queries when there is a
         * change.
         */
        fun updateScheduledQueries(scheduledQueries: Set<String>) {

            // Same size plus containsAll means the two sets are equal, so nothing changes and no
            // rows are rebound.
            if((with(this.scheduledQueries) { size == scheduledQueries.size && containsAll(scheduledQueries) })) {

                return
            }

            else {

                with(this.scheduledQueries) {

                    clear()
                    addAll(scheduledQueries)
                }
                
                // Only repeatable rows are rebound, as only they show scheduled status.
                triggerRepeatableQueryRefresh()
            }
        }


        fun updateQueryHistoryItems(queryHistoryItems: List<QueryHistoryItem>) {

            with(this.queryHistoryItems) {

                clear()
                addAll(queryHistoryItems)
            }

            // Replaces everything in place, so the same list object and adapter instance are kept.
            notifyDataSetChanged()
        }


        fun clearQueryHistoryItems() {

            queryHistoryItems.clear()
            notifyDataSetChanged()

            // Shows the placeholder straight away instead of waiting for the database observer to
            // report the empty table.
            if(queryHistoryItems.isEmpty()) {

                showEmptyQueryHistoryPlaceholder()
            }
        }


        fun getRepeatableQueryHistoryItems() = queryHistoryItems.filter { it.isRepeatable }

        fun getRepeatableQueryCount() = queryHistoryItems.count { it.isRepeatable }


        fun hasRepeatableQueries() = queryHistoryItems.any { it.isRepeatable }

        /**
         * True once the scheduler has reported at least one scheduled query since the last update.
         */
        fun hasScheduledQueries() = scheduledQueries.isNotEmpty()


        private fun triggerRepeatableQueryRefresh() {

            with(queryHistoryItems.filter { it.isRepeatable }){

                for(item in this) {

                    // indexOf finds each repeatable item's current position in the list, which is
                    // the position RecyclerView needs to rebind that row.
                    notifyItemChanged(queryHistoryItems.indexOf(item))
                }

            }
        }
    }
}
