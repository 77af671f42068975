/*
 * Runs a torrent search screen. A query can come from the search widget, an intent extra, the
 * search manager screen, saved state or a reload snackbar. Once it passes the checks it is stored
 * in `query`, and performSearch hands a sanitized QueryInfo to TorrentTrackerManager.
 * onQueryResult filters results on a background executor and appends them to the shared `torrents`
 * list on the UI thread. onQueryFinished clears `querying`, shows either the list or a
 * placeholder, and records the query. The inner adapter renders `torrents` plus a trailing
 * load-more row that continues the previous search. The `querying` and `activityIsDestroying`
 * flags block overlapping searches and keep late callbacks off the views.
 */
package com.calririx.torrenthunter.activities

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SearchRecentSuggestionsProvider
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.SearchRecentSuggestions
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.activities.fragments.SettingsFragment
import com.calririx.torrenthunter.activities.fragments.dialogs.AppRatingDialogFragment
import com.calririx.torrenthunter.activities.fragments.dialogs.ChangelogDialogFragment
import com.calririx.torrenthunter.activities.fragments.dialogs.TorrentActionDialogFragment
import com.calririx.torrenthunter.activities.fragments.dialogs.TorrentSearchSortingDialogFragment
import com.calririx.torrenthunter.activities.fragments.dialogs.UnreachableTrackerInfoDialogFragment
import com.calririx.torrenthunter.activities.util.getInvalidQueryChars
import com.calririx.torrenthunter.activities.util.sanitizeQuery
import com.calririx.torrenthunter.dal.AppDatabase
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import com.calririx.torrenthunter.model.torrent.TorrentInfo
import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.SortingOption
import com.calririx.torrenthunter.model.tracker.TorrentTrackerManager
import com.calririx.torrenthunter.services.QuerySchedulerService
import com.calririx.torrenthunter.util.AppExecutors
import com.calririx.torrenthunter.util.Device
import com.google.android.material.snackbar.Snackbar

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_torrent_search.*
import org.jetbrains.anko.alert
import org.ocpsoft.prettytime.PrettyTime

/**
 * Implements the sorting and changelog dialog listeners, so those dialogs report back through
 * handleSortingOptionChanges and handlePositiveChangelogButtonPress.
 */
class TorrentSearchActivity : AppCompatActivity(),
    TorrentSearchSortingDialogFragment.TorrentSearchSortingDialogListener,
    ChangelogDialogFragment.ChangelogDialogListener {

    companion object {
        /**
         * Intent extra key read in onResume and from the search manager result in
         * onActivityResult; its value becomes the query without the length and character checks
         * done in onNewIntent.
         */
        const val QUERY_EXTRA = "query_extra"
    }

    val tag = TorrentSearchActivity::class.qualifiedName

    /**
     * Age limit in minutes used by onPostResume: results from a search started longer ago than
     * this get a reload snackbar.
     */
    private val maxMinutesSinceLastQuery = 30
    /**
     * Caps the results written to saved state, so a list of 200 torrents saves only the first 60.
     */
    private val maxCachedTorrents = 60

    private val argQuery = "argQuery"
    private val argTorrentList = "argTorrentList"
    private val argWasQuerying = "argWasQuerying"

    /**
     * Distinguishes the two startActivityForResult callers when onActivityResult runs.
     */
    private val settingsRequestCode = 1
    private val searchManagerRequestCode = 2

    // Uninitialized members
    lateinit var query: String
    /**
     * Created by the first updateUiList call, which also sets uiListCreated; performSearch checks
     * isInitialized before notifying it.
     */
    lateinit var adapter: TorrentListAdapter
    /**
     * Assigned in onPrepareOptionsMenu from the menu's action view, so code that can run earlier
     * checks isInitialized first.
     */
    lateinit var searchView: SearchView
    /**
     * Captured from the first created row's seeds view, so recycled rows can return to it after a
     * zero-seed row turned them red.
     */
    lateinit var originalTextViewColor: ColorStateList
    /**
     * Shared result list: a fresh search clears it, onQueryResult appends to it on the UI thread,
     * and the adapter reads it by position.
     */
    var torrents: MutableList<TorrentInfo> = mutableListOf()
    lateinit var unreachableTrackerInfoSnackbar: Snackbar

    // Lazy
    private val torrentTrackerManager by lazy { TorrentTrackerManager.instance }
    /**
     * Backs the system search suggestions; DATABASE_MODE_QUERIES stores only the query text,
     * matching the null second line passed to saveRecentQuery.
     */
    val searchSuggestions by lazy {
        SearchRecentSuggestions(
            this,
            getString(R.string.search_suggestion_authority),
            SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
        )
    }
    val appLabel by lazy { applicationInfo.loadLabel(packageManager).toString() }
    /**
     * Compared with the stored changelog version so the changelog dialog appears once per version
     * code.
     */
    private val appVersionCode by lazy { packageManager.getPackageInfo(packageName, 0).versionCode }

    private val appDatabase by lazy { AppDatabase.getInstance(this) }
    /**
     * Used only inside disk executor tasks, never on the UI thread.
     */
    val queryHistoryItemDao by lazy { appDatabase.queryHistoryItemDao() }

    // Flags
    private var uiListCreated: Boolean = false
    /**
     * True from the moment performSearch dispatches a query until onQueryFinished runs; blocks new
     * searches, sorting and the search manager meanwhile.
     */
    var querying = false
    /**
     * Set in onDestroy and when the user confirms leaving; query callbacks check it before
     * touching views.
     */
    var activityIsDestroying = false

    // Shared preference keys
    private val propSortByDate = "sort_by_date"
    private val propSortBySize = "sort_by_size"
    private val propSortBySeeds = "sort_by_seeds"
    private val propDescendingSort = "prop_descending_sort"
    private val propFirstRunMarker = "prop_first_run_marker"
    private val propLastQueryString = "propLastQueryString"
    private val propLastQueryTimestamp = "propLastQueryTimestamp"
    private val propLastSeenChangelogVersion = "propLastSeenChangelogVersion"

    // Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_torrent_search)

        // Preferences are reconciled here, before any search can read the enabled tracker set.
        setupUiInteraction()
        setDefaultPreferences()
        disableProxySetting()

        // The changelog shows until its positive button stores the current version code. After a
        // rotation the open dialog is restored with the activity.
        if (savedInstanceState == null && !hasUserSeenLatestChangelog()) {
            showChangelogDialog()
        }
    }

    private fun setupUiInteraction() {
        // Pull-to-refresh reruns the current query as a fresh search; with no query, performSearch
        // expands the search view instead.
        swipeRefreshLayout.setOnRefreshListener { performSearch() }
        // Tapping the empty-state text expands the search view for typing.
        tvNoQuery.setOnClickListener { searchView.isIconified = false }
    }

    private fun setDefaultPreferences() {
        // With readAgain false, XML defaults are applied only on the first run and do not
        // overwrite user values.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)

        val tvhPrefAllTrackerAliases = getString(R.string.hidden_pref_all_tracker_aliases)
        // The alias set is written only when absent, so it keeps the aliases from the first run.
        if (settingPreferences.getStringSet(tvhPrefAllTrackerAliases, null) == null) {
            settingPreferences.edit().putStringSet(
                tvhPrefAllTrackerAliases,
                torrentTrackerManager.trackerAliases.entries
                    .map { "${it.key}${SettingsFragment.TRACKER_NAME_TO_ALIAS_SEPARATOR}${it.value}" }
                    .toSet()
            ).apply()
        }

        val tvhPrefAllTrackers = getString(R.string.hidden_pref_all_trackers)
        // The stored set holds the tracker names seen on an earlier run. Comparing it with the
        // current names gives the trackers added or removed since then: stored {A,B} and current
        // {B,C} give added {C} and removed {A}.
        val tvhPrefAllTrackersPreviousVersion = settingPreferences.getStringSet(
            tvhPrefAllTrackers,
            setOf()
        )!!
        val trackerNames = torrentTrackerManager.trackerNames.toSet()
        val addedTrackers = trackerNames - tvhPrefAllTrackersPreviousVersion
        val removedTrackers = tvhPrefAllTrackersPreviousVersion - trackerNames
        if (addedTrackers.isNotEmpty()) {
            settingPreferences.edit().putStringSet(tvhPrefAllTrackers, trackerNames).apply()
        }

        val prefEnabledTrackers = getString(R.string.pref_enabled_trackers_key)
        val enabledTrackers = settingPreferences.getStringSet(prefEnabledTrackers, setOf())!!
        // New trackers become enabled and removed ones are dropped, keeping the user's other
        // choices. Enabled {A,B} with added {C} and removed {A} becomes {B,C}. On a first run the
        // stored set is empty, so every tracker counts as added and all are enabled.
        val intersection = (enabledTrackers - removedTrackers) + addedTrackers
        settingPreferences.edit().putStringSet(prefEnabledTrackers, intersection).apply()
    }

    private fun disableProxySetting() {
        // Turns the proxy setting off on every launch, so shouldUseProxyServer reads false unless
        // the setting is changed during this run.
        settingPreferences.edit()
            .putBoolean(getString(R.string.pref_use_proxy_server_key), false)
            .apply()
    }

    private fun showChangelogDialog() {
        ChangelogDialogFragment.newInstance().show(supportFragmentManager, "")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Search intents from the SearchView arrive here. A query shorter than three characters,
        // or one with characters reported by getInvalidQueryChars, is rejected with a toast, and
        // the previous query stays in place.
        if (Intent.ACTION_SEARCH == intent.action) {
            val searchQuery = intent.getStringExtra(SearchManager.QUERY)!!
            if (searchQuery.length < 3) {
                Toast.makeText(this, R.string.query_too_short, Toast.LENGTH_LONG).show()
                return
            }
            val invalidChars = getInvalidQueryChars(searchQuery)
            if (invalidChars.any()) {
                // All invalid characters are joined into one string for the message, e.g. ['%',
                // '&'] becomes "%&".
                val invalidChar = invalidChars.joinToString(separator = "")
                Toast.makeText(
                    this,
                    getString(R.string.invalid_query_characters, invalidChar),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            query = searchQuery
            performSearch()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Saves nothing until a query exists. During a search only a rerun flag is saved, because
        // the list is partial; otherwise up to maxCachedTorrents results are kept.
        outState?.let {
            if (this::query.isInitialized) {
                it.putSerializable(argQuery, query)
                if (querying) {
                    it.putBoolean(argWasQuerying, true)
                } else if (torrents.any()) {
                    it.putSerializable(argTorrentList, ArrayList(torrents.take(maxCachedTorrents)))
                }
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.also {
            // Without a saved query nothing else was saved, so restoring stops here.
            query = it.getString(argQuery) ?: return@also
            // A search cut off by recreation is rerun from scratch rather than restored from its
            // partial list.
            if (it.getBoolean(argWasQuerying)) {
                performSearch()
            } else {
                val savedState = it.getSerializable(argTorrentList) ?: return@also
                // The cast matches the ArrayList written in onSaveInstanceState.
                @Suppress("UNCHECKED_CAST")
                torrents = savedState as ArrayList<TorrentInfo>
                updateUiList()
            }
        }

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The menu is rebuilt on every prepare, so searchView is reassigned to the new action view
        // each time.
        menu!!.clear()
        menuInflater.inflate(R.menu.menu_activity_torrent_search, menu)

        val searchItem = menu.findItem(R.id.menu_search)
        searchView = searchItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Refinement adds a button to each suggestion that copies it into the query box for
        // editing.
        searchView.isQueryRefinementEnabled = true

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_sort -> {
                if (querying) {
                    Toast.makeText(this, R.string.cannot_sort_while_querying, Toast.LENGTH_LONG)
                        .show()
                } else {
                    showSortingDialog()
                }
            }
            R.id.menu_search_manager -> startSearchManagerActivity()
            R.id.menu_settings -> startSettingsActivity()
            R.id.menu_tips_and_tricks -> showTipsAndTricksDialog()
            R.id.menu_rate_this_app -> showAppRatingDialog()
            R.id.menu_report_a_bug -> startIssueReportActivity()
            R.id.menu_contact_dev -> startDevContactActivity()
        }
        // Handled items still fall through to super, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // The extra is removed once used, so later resumes with the same intent do not rerun the
        // search.
        val searchQuery = intent.getStringExtra(QUERY_EXTRA)
        if (searchQuery != null) {
            intent.removeExtra(QUERY_EXTRA)
            query = searchQuery
            performSearch()
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Warns only when results are shown and a timestamp exists; performSearch stores the
        // timestamp when it dispatches a query. TimeUnit.convert truncates, so 30 min 59 s counts
        // as 30 and gives no warning, while 31 minutes does.
        val lastQueryDate = getLastQueryDate()
        if (torrents.any() && lastQueryDate != null) {
            val now = Date()
            val diff = now.time - lastQueryDate.time
            val minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS)
            if (minutes > maxMinutesSinceLastQuery) {
                val snackbar = Snackbar.make(
                    rootLayout,
                    getString(R.string.old_result_list_msg, maxMinutesSinceLastQuery),
                    Snackbar.LENGTH_INDEFINITE
                )
                snackbar.setAction(R.string.reload_action_label) {
                    // Reload reruns the current query, or the last stored one when the activity
                    // has no query set.
                    query = getLastQueryString()
                    performSearch()
                }
                snackbar.show()
            }
        }
    }

    override fun onBackPressed() {
        // With query work scheduled, leaving needs confirmation. Confirming marks the activity as
        // destroying before it finishes.
        if (QuerySchedulerService.isWorkScheduled()) {
            alert(
                R.string.app_exit_dialog_content,
                R.string.app_exit_dialog_title,
                OnBackPressedDialogBuilder(this)
            )
                .show()
        } else {
            super.onBackPressed()
        }
    }

    fun onBackPressedConfirmed() {
        activityIsDestroying = true
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Callbacks arriving on the UI thread after this point skip their view updates.
        activityIsDestroying = true
        Log.i(tag, "Activity is destroying")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == settingsRequestCode) {
                // After settings close, suggestions are either rebuilt from query history or
                // wiped, following the current setting.
                if (shouldShowSearchSuggestions()) {
                    restoreSearchSuggestionList()
                } else {
                    searchSuggestions.clearHistory()
                }
            } else if (requestCode == searchManagerRequestCode) {
                // The search manager returns a chosen query, which is run as a fresh search.
                query = data!!.getStringExtra(QUERY_EXTRA)!!
                performSearch()
            }
        }
    }

    fun saveQueryInSuggestionList() {
        searchSuggestions.saveRecentQuery(query, null)
    }

    fun saveQueryInHistoryList() {
        // Runs on the disk executor with the query and result count read when it is queued. An
        // existing row for the same text is updated, otherwise one is inserted, so history holds
        // one entry per query text.
        val queryValue = query
        val resultCount = torrents.size
        AppExecutors.diskIo.execute {
            val historyItem = queryHistoryItemDao.getByQuery(queryValue)
            if (historyItem == null) {
                queryHistoryItemDao.insert(
                    QueryHistoryItem(queryValue, Date()).apply { lastResultCount = resultCount }
                )
            } else {
                historyItem.dateLastPerformed = Date()
                historyItem.lastResultCount = resultCount
                queryHistoryItemDao.update(historyItem)
            }
        }
    }

    private fun restoreSearchSuggestionList() {
        // Refill the suggestion list from the stored query history
        AppExecutors.diskIo.execute(RestoreSuggestionsRunnable(this))
    }

    // Helpers
    private fun getConfiguredQueryInfo(continuePreviousSearch: Boolean): QueryInfo {
        // continuePreviousSearch tells the manager to extend the last search instead of starting
        // over.
        return QueryInfo(getSanitizedQuery(), getSortingOptions(), continuePreviousSearch)
    }

    private fun getSanitizedQuery(): String {
        // The raw query is kept for history, suggestions and restore; tracker requests and
        // canLoadMore use this sanitized form.
        return sanitizeQuery(query)
    }

    private fun showSortingDialog() {
        // The dialog receives the current option; the user's choice comes back through
        // handleSortingOptionChanges.
        TorrentSearchSortingDialogFragment.newInstance(getSortingOptions())
            .show(supportFragmentManager, "")
    }

    private fun startSearchManagerActivity() {
        // Blocked during a search, since the search manager's result would start another one.
        if (querying) {
            Toast.makeText(
                this,
                R.string.cannot_access_search_manager_while_querying,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        startActivityForResult(
            Intent(
                this,
                TorrentSearchManagerActivity::class.java
            ), searchManagerRequestCode
        )
    }

    private fun startIssueReportActivity() {
        // Issue reports go through a confirmation dialog first; developer contact opens the
        // email composer directly.
        alert(
            R.string.issue_alert_dialog_content,
            R.string.issue_alert_dialog_title,
            TorrentSearchActivityStartIssueReport(this)
        ).show()
    }

    private fun startDevContactActivity() {
        val emailSubject = "$appLabel - contact"
        startEmailActivity(emailSubject)
    }

    fun startEmailActivity(
        subject: String,
        body: String = "",
        destinations: Array<String> = arrayOf("contact@developer.example")
    ) {
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            putExtra(Intent.EXTRA_EMAIL, destinations)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // A mailto: URI with ACTION_SENDTO limits matching activities to email handlers.
        emailIntent.data = Uri.parse("mailto:")

        // With no handler, startActivity would throw, so a dialog is shown instead.
        if (emailIntent.resolveActivity(packageManager) == null) {
            // No email composer found
            val alert = AlertDialog.Builder(this)
            alert.setTitle(R.string.missing_email_dialog_title)
            alert.setMessage(R.string.missing_email_dialog_content)
            alert.setPositiveButton(android.R.string.ok, null)
            alert.show()
        } else {
            startActivity(emailIntent)
        }
    }

    private fun showTipsAndTricksDialog() {
        alert(
            R.string.tips_and_tricks_dialog_content,
            R.string.tips_and_tricks_dialog_title,
            TorrentSearchActivityTipsAndTricksDialog
        )
            .show()
    }

    private fun showAppRatingDialog() {
        AppRatingDialogFragment.newInstance().show(supportFragmentManager, "")
    }

    private fun startSettingsActivity() {
        startActivityForResult(Intent(this, SettingsActivity::class.java), settingsRequestCode)
    }

    /**
     * Without a query there is nothing to continue. Otherwise the manager decides for this
     * sanitized query, sorting and tracker set, so changing any of them can change the answer.
     */
    private fun canLoadMore(): Boolean {
        if (!this::query.isInitialized) return false
        return torrentTrackerManager.canLoadMore(
            getSanitizedQuery(),
            getSortingOptions(),
            getEnabledTrackerNames()
        )
    }

    /**
     * Collapses the search view and hides the tracker snackbar, then checks in order: a query is
     * set, the network is up, the manager allows a request for the enabled trackers, and no search
     * is running. Returns true only when a query was dispatched. With tryContinuePrevious it
     * extends the previous results instead of replacing them.
     */
    fun performSearch(tryContinuePrevious: Boolean = false): Boolean {
        // Close search view
        if (this::searchView.isInitialized) {
            searchView.setQuery(null, false)
            searchView.clearFocus()
            searchView.isIconified = true
        }
        // Close previous unreachable tracker info bar
        if (this::unreachableTrackerInfoSnackbar.isInitialized) {
            unreachableTrackerInfoSnackbar.dismiss()
        }

        if (!this::query.isInitialized) {
            searchView.isIconified = false
            stopRefreshAnimation()
            return false
        }

        if (!Device.hasNetworkConnection(this)) {
            stopRefreshAnimation()
            showMissingConnectionPlaceholder()
            return false
        }

        if (!torrentTrackerManager.mayAttemptQuery(getEnabledTrackerNames())) {
            stopRefreshAnimation()
            showRequestIntervalErrorMessage()
            return false
        }

        // Reads as querying || (tryContinuePrevious && !canLoadMore()). Both cases return quietly
        // and leave the refresh animation as it is.
        if (querying || tryContinuePrevious && !canLoadMore()) {
            return false
        }
        querying = true
        startRefreshAnimation()
        // Timestamp and query text are stored before dispatch, so onPostResume's age check and its
        // reload refer to this search.
        updateLastQueryDate()
        updateLastQueryString()

        val configuredQueryInfo = getConfiguredQueryInfo(tryContinuePrevious)
        Log.i(tag, "Raw query string is: $query")
        Log.i(tag, "Sanitized query string is: ${configuredQueryInfo.query}")

        // A fresh search empties the list and redraws it before results arrive; a continuation
        // keeps existing rows and appends.
        if (!tryContinuePrevious) {
            torrents.clear()
            if (this::adapter.isInitialized) {
                adapter.notifyDataSetChanged()
            }
        }

        // onQueryResult receives lists of results; onQueryFinished receives the names of trackers
        // that could not be reached.
        torrentTrackerManager.query(
            configuredQueryInfo,
            shouldUseProxyServer(),
            getEnabledTrackerNames(),
            ::onQueryResult,
            ::onQueryFinished,
            shouldMixResultsFromMultipleProviders()
        )
        return true
    }

    /**
     * Synchronized serializes calls coming in from tracker threads. The list itself changes only
     * on the UI thread.
     */
    @Synchronized
    private fun onQueryResult(queryResult: List<TorrentInfo>) {
        AppExecutors.processing.execute(QueryResultRunnable(this, queryResult))
    }

    /**
     * Moves through the processing executor to the UI thread, where the views are updated and
     * querying is cleared.
     */
    private fun onQueryFinished(unreachableTrackerNames: List<String>) {
        AppExecutors.processing.execute(QueryFinishedRunnable(this, unreachableTrackerNames))
    }

    fun updateUiList() {
        // Shows the list and hides all three placeholders.
        rvSearchResultList.visibility = View.VISIBLE
        tvNoQuery.visibility = View.INVISIBLE
        tvNoConnection.visibility = View.INVISIBLE
        tvNoResults.visibility = View.INVISIBLE

        // The first call creates and attaches the adapter; later calls only refresh it.
        if (uiListCreated) {
            adapter.notifyDataSetChanged()
        } else {
            adapter = TorrentListAdapter(this)
            rvSearchResultList.also {
                it.adapter = adapter
                it.layoutManager = LinearLayoutManager(this)
            }
            uiListCreated = true
        }
    }

    private fun startRefreshAnimation() {
        swipeRefreshLayout.isRefreshing = true
    }

    fun stopRefreshAnimation() {
        swipeRefreshLayout.isRefreshing = false
    }

    fun showUnreachableTrackerErrorSnackbar(
        unreachableTrackerNames: List<String>
    ) {
        val enabledTrackers = getEnabledTrackerNames()
        // Only counts are compared: 3 unreachable out of 3 enabled gives the "any" message, and 1
        // out of 3 gives the "some" message.
        val errorMessage = when (unreachableTrackerNames.size) {
            enabledTrackers.size -> R.string.cannot_reach_any_trackers
            else -> R.string.cannot_reach_some_trackers
        }
        val snackbar = Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_INDEFINITE)
        // The action opens a detail dialog with the failing names and the total tracker count.
        snackbar.setAction(R.string.more_action_label) {
            UnreachableTrackerInfoDialogFragment.newInstance(
                unreachableTrackerNames,
                enabledTrackers.size
            ).show(supportFragmentManager, "")
        }
        snackbar.show()
        unreachableTrackerInfoSnackbar = snackbar
    }

    fun showMissingConnectionPlaceholder() {
        tvNoConnection.visibility = View.VISIBLE
        tvNoQuery.visibility = View.INVISIBLE
        tvNoResults.visibility = View.INVISIBLE
        rvSearchResultList.visibility = View.INVISIBLE
    }

    fun showMissingResultPlaceholder() {
        tvNoResults.visibility = View.VISIBLE
        tvNoConnection.visibility = View.INVISIBLE
        tvNoQuery.visibility = View.INVISIBLE
        rvSearchResultList.visibility = View.INVISIBLE
    }

    /**
     * Stores the four flags, then reruns the search so the new order applies. getSortingOptions
     * checks date before size before seeds, so when both date and size are set, date wins.
     */
    override fun handleSortingOptionChanges(
        sortByDate: Boolean,
        sortBySize: Boolean,
        sortBySeeds: Boolean,
        descendingSort: Boolean
    ) {
        preferences.edit().also {
            it.putBoolean(propSortByDate, sortByDate)
            it.putBoolean(propSortBySize, sortBySize)
            it.putBoolean(propSortBySeeds, sortBySeeds)
            it.putBoolean(propDescendingSort, descendingSort)
        }.apply()

        performSearch()
    }

    override fun handlePositiveChangelogButtonPress() {
        // Storing the current version code stops the changelog dialog until the version code
        // changes.
        preferences.edit().putInt(propLastSeenChangelogVersion, appVersionCode).apply()
    }

    /**
     * The default comes from a string resource parsed by getBoolean, so it can be set without code
     * changes.
     */
    fun shouldShowSearchSuggestions(): Boolean {
        val prefKey = getString(R.string.pref_show_search_suggestions_key)
        val defaultValue =
            getBoolean(this, R.string.pref_show_search_suggestions_default_value)
        return settingPreferences.getBoolean(prefKey, defaultValue)
    }

    fun shouldShowSeedlessTorrents(): Boolean {
        val prefKey = getString(R.string.pref_show_torrents_without_seeds_key)
        val defaultValue =
            getBoolean(this, R.string.pref_show_torrents_without_seeds_default_value)
        return settingPreferences.getBoolean(prefKey, defaultValue)
    }

    fun shouldShowUnreachableTrackerInfo(): Boolean {
        val prefKey = getString(R.string.pref_show_unreachable_tracker_info_key)
        val defaultValue =
            getBoolean(this, R.string.pref_show_unreachable_tracker_info_default_value)
        return settingPreferences.getBoolean(prefKey, defaultValue)
    }

    private fun shouldMixResultsFromMultipleProviders(): Boolean {
        val prefKey = getString(R.string.pref_multiple_provider_result_behavior_key)
        val valueToCheckAgainst =
            getString(R.string.pref_multiple_provider_result_behavior_option_mix_value)
        // The default equals the compared value, so an unset preference means results are mixed.
        val selectedValue = settingPreferences.getString(prefKey, valueToCheckAgainst)
        return selectedValue == valueToCheckAgainst
    }

    private fun shouldUseProxyServer(): Boolean {
        val prefKey = getString(R.string.pref_use_proxy_server_key)
        val defaultValue = getBoolean(this, R.string.pref_use_proxy_server_default_value)
        return settingPreferences.getBoolean(prefKey, defaultValue)
    }

    private fun getEnabledTrackerNames(): Set<String> {
        val prefKey = getString(R.string.pref_enabled_trackers_key)
        val defaultValue = torrentTrackerManager.trackerNames.toSet()
        // Falls back to all known trackers when the key is missing; setDefaultPreferences writes
        // the key on create.
        return settingPreferences.getStringSet(prefKey, defaultValue)!!
    }

    /**
     * Precedence is date, then size, then seeds, each with the descending flag: date false, size
     * true and descending false give SIZE. The first call ever stores descending=true and the
     * marker and returns SEEDS_DESC. Later calls then read no date or size flag with descending
     * true, so they keep returning SEEDS_DESC until the user picks a sort.
     */
    private fun getSortingOptions(): SortingOption {
        if (!getBoolPreference(propFirstRunMarker)) {
            preferences.edit().also {
                it.putBoolean(propDescendingSort, true)
                it.putBoolean(propFirstRunMarker, true)
            }.apply()
            return SortingOption.SEEDS_DESC
        }

        val sortByDate = getBoolPreference(propSortByDate)
        val sortBySize = getBoolPreference(propSortBySize)
        // Sort by seeds will be the default option
        val descendingSort = getBoolPreference(propDescendingSort)

        if (sortByDate) return if (descendingSort) {
            SortingOption.SUBMISSION_DATE_DESC
        } else {
            SortingOption.SUBMISSION_DATE
        }
        if (sortBySize) return if (descendingSort) {
            SortingOption.SIZE_DESC
        } else {
            SortingOption.SIZE
        }
        return if (descendingSort) {
            SortingOption.SEEDS_DESC
        } else {
            SortingOption.SEEDS
        }
    }

    private fun updateLastQueryString() {
        preferences.edit().also {
            it.putString(propLastQueryString, query)
        }.apply()
    }

    private fun getLastQueryString(): String {
        return if (this::query.isInitialized) {
            query
        } else {
            // Falls back to the text stored by updateLastQueryString when the activity has no
            // query of its own.
            preferences.getString(propLastQueryString, null)!!
        }
    }

    private fun updateLastQueryDate() {
        preferences.edit().also {
            it.putLong(propLastQueryTimestamp, Date().time)
        }.apply()
    }

    private fun getLastQueryDate(): Date? {
        // -1 marks a timestamp that was never stored.
        return preferences.getLong(propLastQueryTimestamp, -1)
            .let { if (it == -1L) null else Date(it) }
    }

    private fun hasUserSeenLatestChangelog(): Boolean {
        return preferences.getInt(propLastSeenChangelogVersion, -1) == appVersionCode
    }

    private fun getBoolPreference(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    private fun getBoolean(context: Context, @StringRes stringResId: Int): Boolean {
        // The resource string is parsed with toBoolean: "true" in any letter case gives true,
        // anything else false.
        return context.getString(stringResId).toBoolean()
    }

    // Properties
    private val preferences: SharedPreferences
        get() = this.getPreferences(Context.MODE_PRIVATE)

    /**
     * Holds the enabled tracker set, the tracker lists and the setting keys read by the should*
     * methods.
     */
    private val settingPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    fun showRequestIntervalErrorMessage() {
        Toast.makeText(this, R.string.querying_too_often, Toast.LENGTH_LONG).show()
    }

    // Inner classes
    inner class TorrentListAdapter(private val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Formats submission dates as relative text such as "3 days ago".
         */
        private val prettyTime by lazy { PrettyTime() }
        val activity = this@TorrentSearchActivity

        override fun getItemViewType(position: Int): Int {
            // The last position is always the load-more row, so an empty list still has one row at
            // position 0. The layout ids double as view types.
            return if (position == itemCount - 1) R.layout.activity_torrent_search_list_item_load_more
            else R.layout.activity_torrent_search_list_item
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(context)
            val view: View = inflater.inflate(viewType, parent, false)
            return when (viewType) {
                R.layout.activity_torrent_search_list_item_load_more -> LoaderButtonViewHolder(view)
                else -> TorrentListItemViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            // +1 for 'Load More' button
            return torrents.count() + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is TorrentListItemViewHolder -> {
                    val torrent = torrents[position]
                    holder.tvTorrentName.text = torrent.name
                    holder.tvSource.text = torrent.trackerIdentifier
                    holder.tvSize.text = torrent.size.toString()
                    holder.tvSeeds.also {
                        it.text = torrent.seeders.toString()
                        // Rows are recycled, so the color is set both ways: red for zero seeders,
                        // and the captured original otherwise.
                        if (torrent.seeders == 0) {
                            it.setTextColor(Color.RED)
                        } else {
                            it.setTextColor(originalTextViewColor)
                        }
                    }
                    // Trackers that give no leecher count show "-".
                    holder.tvLeechers.text =
                        "${if (torrent.leechers == null) "-" else torrent.leechers}"
                    holder.tvSubmissionDate.text = prettyTime.format(torrent.submissionDate)

                    // The listener captures the position at bind time and opens the action dialog
                    // for that torrent.
                    holder.itemView.setOnClickListener(OnBindViewHolderClickListener(this, position))
                }
                is LoaderButtonViewHolder -> {
                    // The button shows only when no search is running, at least one torrent row
                    // exists, and the manager can load more. Tapping continues the previous
                    // search.
                    if (!querying && itemCount > 1 && canLoadMore()) {
                        holder.btnLoadMore.visibility = View.VISIBLE
                        holder.btnLoadMore.setOnClickListener(OnBindViewHolderLoadMoreClickListener(this, holder))
                    } else holder.btnLoadMore.visibility = View.GONE
                }
                else -> throw IllegalStateException("Programming error")
            }
        }

        internal fun showTorrentActionDialog(torrentIndex: Int) {
            with(torrents[torrentIndex]) {
                // The last argument tells the dialog whether the torrent has zero seeders.
                TorrentActionDialogFragment.newInstance(name, magnet, url, seeders == 0)
                    .show(supportFragmentManager, "")
            }
        }

        inner class TorrentListItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTorrentName: TextView = view.findViewById(R.id.tvTorrentName)
            val tvSource: TextView = view.findViewById(R.id.tvSource)
            val tvSize: TextView = view.findViewById(R.id.tvSize)
            val tvSeeds: TextView = view.findViewById(R.id.tvSeeds)
            val tvLeechers: TextView = view.findViewById(R.id.tvLeechers)
            val tvSubmissionDate: TextView = view.findViewById(R.id.tvSubmissionDate)

            init {
                // Only the first holder captures the color; holders are built before any binding,
                // so the color has not yet been turned red.
                if (!this@TorrentSearchActivity::originalTextViewColor.isInitialized) {
                    originalTextViewColor = tvSeeds.textColors
                }
            }
        }

        inner class LoaderButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val btnLoadMore: Button = view.findViewById(R.id.btnLoadMore)
        }
    }
}
