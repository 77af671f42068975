/*
 * Runs one search across the enabled torrent trackers at once and reports back on the main thread.
 * A caller checks mayAttemptQuery, then calls query, which dispatches one task per accepting
 * tracker and records each in trackerQuerierMap. Every finished task passes through
 * queryResultHandler, which either forwards results right away or, when mixing, collects them for
 * one sorted delivery after the last tracker answers. requeryableTrackerMap remembers which
 * trackers reported further pages, which steers continued queries and canLoadMore. The querying
 * flag blocks new queries until onQueryFinished has been posted.
 */
package com.calririx.torrenthunter.model.tracker

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.calririx.torrenthunter.model.torrent.TorrentInfo
import com.calririx.torrenthunter.model.tracker.providers.LeetxTorrentTracker
import com.calririx.torrenthunter.model.tracker.providers.MagnetdlTorrentTracker
import com.calririx.torrenthunter.model.tracker.providers.RarbgTorrentTracker
import com.calririx.torrenthunter.model.tracker.providers.interfaces.TorrentTracker
import com.calririx.torrenthunter.model.tracker.request.TorrentTrackerRequestInfo
import com.calririx.torrenthunter.model.tracker.response.MirrorResponseStatusType
import com.calririx.torrenthunter.util.AppExecutors

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class TorrentTrackerManager private constructor() {
    private val tag = TorrentTrackerManager::class.java.simpleName
    private val trackers: List<TorrentTracker> = listOf(
        RarbgTorrentTracker,
        MagnetdlTorrentTracker,
        LeetxTorrentTracker
    )
    /**
     * Null until the first query; while it is null, mayAttemptQuery skips all per-tracker timing
     * checks.
     */
    private var lastQueryDate: Date? = null
    /**
     * Pending tracker calls, keyed by the lambda object itself; an empty map means every
     * dispatched tracker has answered.
     */
    private var trackerQuerierMap: MutableMap<() -> QueryResult, TorrentTracker> = mutableMapOf()

    private var useTrackerAliases = false

    /**
     * For each query, the trackers whose last answer had results and was not the last page;
     * QueryInfo equality ignores continuePrevious, so a continuation finds the entry of the query
     * it extends.
     */
    private val requeryableTrackerMap: MutableMap<QueryInfo, MutableSet<TorrentTracker>> =
        mutableMapOf()
    private val allResults: MutableSet<TorrentInfo> by lazy { mutableSetOf<TorrentInfo>() }
    private val unreachableTrackerNames: MutableList<String> by lazy { mutableListOf<String>() }

    /**
     * True from dispatch until onQueryFinished is posted; while it is set, mayAttemptQuery
     * refuses.
     */
    private var querying: AtomicBoolean = AtomicBoolean()

    val trackerCount: Int = trackers.size
    val trackerNames = trackers.map { it.name }
    val trackerAliases = trackers.associate { it.name to it.alias }

    /**
     * Left unset by the no-arg constructor used for the singleton; the public query overload
     * assigns them before any tracker is dispatched.
     */
    private lateinit var onQueryResult: (List<TorrentInfo>) -> Unit
    private lateinit var onQueryFinished: (List<String>) -> Unit
    /**
     * When true, results are held in allResults and delivered once, sorted; when false, each
     * tracker's batch is posted as it arrives.
     */
    private var mixResultsFromMultipleProviders: Boolean = false

    /**
     *   Initializes the TorrentTrackerManager with callbacks and mixing option.
     */
    private constructor(
        onQueryResult: (List<TorrentInfo>) -> Unit,
        onQueryFinished: (List<String>) -> Unit,
        mixResultsFromMultipleProviders: Boolean
    ) : this() {
        this.onQueryResult = onQueryResult
        this.onQueryFinished = onQueryFinished
        this.mixResultsFromMultipleProviders = mixResultsFromMultipleProviders
    }

    /**
     *   Checks if a new query may be executed, based on the timings for each enabled tracker.
     */
    fun mayAttemptQuery(enabledTrackerNames: Set<String>, setQueryingFlag: Boolean = false): Boolean {
        // Locks on the manager so that the check and the setting of the flag cannot interleave
        // with another caller.
        synchronized(this) {
            if (querying.get())
                return false

            if (lastQueryDate == null) {
                if (setQueryingFlag)
                    querying.set(true)

                return true
            }

            val epochDateTime = Date().time / 1000

            var canAttemptQuery = true

            // Only trackers that are enabled, declare a positive requestInterval and have already
            // been queried can block a new query.
            for (tracker in trackers
                .asSequence()
                .filter {
                    it.requestInterval > 0
                            && it.lastQueryTimestamp > 0
                            && enabledTrackerNames.contains(it.name) }) {

                // lastQueryTimestamp is divided by 1000, so it is taken as milliseconds and
                // compared in seconds with a one-second margin: with requestInterval 2, a tracker
                // queried 2 s ago gives 2 < 3 and blocks, while one queried 3 s ago lets the query
                // through.
                if (epochDateTime - (tracker.lastQueryTimestamp) / 1000 < tracker.requestInterval + 1) {
                    canAttemptQuery = false
                    break
                }
            }

            if (canAttemptQuery && setQueryingFlag)
                querying.set(true)

            return canAttemptQuery
        }
    }

    /**
     *   Checks if more pages of results might be available for a given query.
     */
    fun canLoadMore(query: String, sortingOption: SortingOption, enabledTrackerNames: Set<String>): Boolean {
        // The key uses the default continuePrevious; equality ignores that flag and the text is
        // lowercased, so "Ubuntu" matches an earlier "ubuntu" query with the same sort.
        if (requeryableTrackerMap[QueryInfo(query, sortingOption)]?.any { enabledTrackerNames.contains(it.name) } == true)
            return true

        return false
    }

    @Synchronized
    fun query(
        queryInfo: QueryInfo,
        useProxyServer: Boolean,
        enabledTrackerNames: Set<String>,
        onQueryResult: (List<TorrentInfo>) -> Unit,
        onQueryFinished: (List<String>) -> Unit,
        mixResultsFromMultipleProviders: Boolean
    ) {
        this.onQueryResult = onQueryResult
        this.onQueryFinished = onQueryFinished
        this.mixResultsFromMultipleProviders = mixResultsFromMultipleProviders

        query(queryInfo, useProxyServer, enabledTrackerNames)
    }

    /**
     *   Executes a new query based on a query keyword and the enabled trackers.
     */
    private fun query(queryInfo: QueryInfo, useProxyServer: Boolean, enabledTrackerNames: Set<String>) {
        synchronized(this) {
            // Sets the flag even if mayAttemptQuery was not called with setQueryingFlag.
            querying.set(true)
            lastQueryDate = Date()
            unreachableTrackerNames.clear()

            if (mixResultsFromMultipleProviders)
                allResults.clear()

            // Makes sure the entry exists, because queryResultHandler reads it with !!.
            if (!requeryableTrackerMap.containsKey(queryInfo))
                requeryableTrackerMap[queryInfo] = mutableSetOf()

            val queryableTrackers = requeryableTrackerMap[queryInfo]!!
            var skippedTrackers = 0

            val torrentTrackerRequestInfo = TorrentTrackerRequestInfo(queryInfo, useProxyServer)
            val enabledTrackers = trackers.filter { enabledTrackerNames.contains(it.name) }

            Log.i(tag, "Excluded ${trackers.size - enabledTrackers.size} trackers")

            for(tracker in enabledTrackers) {
                // A fresh query goes to every tracker that accepts it; a continuation goes only to
                // those that last reported more pages.
                if (tracker.canAccept(queryInfo) && (!queryInfo.continuePrevious || queryableTrackers.contains(tracker))) {

                    // Assigning the query execution to a function type we can actually trace back later.
                    val trackerQuerier: () -> QueryResult = { tracker.query(torrentTrackerRequestInfo) }
                    // Each iteration creates a new lambda object, and lambdas compare by identity,
                    // so each pending call has its own key.
                    trackerQuerierMap[trackerQuerier] = tracker

                    // Runs the tracker on AppExecutors.querying; when it returns, the result is
                    // handed to queryResultHandler together with the same lambda, which identifies
                    // the tracker.
                    AppExecutors.querying.execute {
                        val queryResult = trackerQuerier()

                        queryResultHandler(queryResult, trackerQuerier)
                    }
                } else {
                    // Either the tracker rejects this query, or it is a continuation and the
                    // tracker has no further pages for it.
                    skippedTrackers++
                }
            }

            // If nothing was dispatched, no handler call will ever end the run, so it finishes
            // here: onQueryFinished is called directly on the calling thread and the flag is
            // cleared.
            if ((enabledTrackers.isEmpty() || skippedTrackers == enabledTrackers.size)) {
                onQueryFinished(unreachableTrackerNames)
                querying.set(false)
            }
        }
    }

    /**
     *   Callback that handles the query result obtained for a tracker.
     */
    private fun queryResultHandler(queryResult: QueryResult, function: (() -> QueryResult)) {
        synchronized(this) {
            // Callbacks are posted to the main looper, so UI code receives them on the main
            // thread.
            val mainHandler = Handler(Looper.getMainLooper())

            // The entry was stored before the task was submitted; removing it lets the empty-map
            // check below detect the last answer.
            val tracker = trackerQuerierMap.remove(function)!!

            // A tracker counts as unreachable only when it reported at least one mirror status and
            // none of them was SUCCESS; an empty status list does not count.
            if (queryResult.mirrorResponseStatuses.isNotEmpty() &&
                queryResult.mirrorResponseStatuses.none { mr -> mr.statusType == MirrorResponseStatusType.SUCCESS }
            ) {
                unreachableTrackerNames.add(tracker.name)
            }

            // A result with no torrents leaves the requeryable set unchanged.
            if (queryResult.results.isNotEmpty()) {
                val queryableTrackers = requeryableTrackerMap[queryResult.queryInfo]!!

                // A last page drops the tracker from continuations; any other page keeps it
                // eligible for the next continued query and for canLoadMore.
                if (queryResult.isLastPage) {
                    if (queryableTrackers.contains(tracker)) {
                        queryableTrackers.remove(tracker)
                    }
                } else {
                    queryableTrackers.add(tracker)
                }

                val trackerName = if (useTrackerAliases) tracker.alias else tracker.name
                val torrents = queryResult.results.map { TorrentInfo.fromBasic(it, trackerName) }

                if (mixResultsFromMultipleProviders) {
                    allResults.addAll(torrents)
                } else {
                    mainHandler.post { onQueryResult(torrents) }
                }
            }

            // This was the last pending tracker: mixed results go out once, sorted by this
            // result's sorting option, then onQueryFinished gets a copy of the unreachable names
            // and the flag is cleared.
            if (trackerQuerierMap.isEmpty()) {
                if (mixResultsFromMultipleProviders && allResults.isNotEmpty()) {
                    mainHandler.post { onQueryResult(getSortedResults(queryResult.queryInfo.sortingOption)) }
                }

                mainHandler.post { onQueryFinished(unreachableTrackerNames.toList()) }
                querying.set(false)
            }
        }
    }

    /**
     *   Gets the sorted results of an ongoing query.
     */
    private fun getSortedResults(sortingOption: SortingOption): List<TorrentInfo> {
        // SEEDS_DESC sorts ascending on the negated seeders: for seeders 5, 20, 0 the keys -5,
        // -20, 0 give the order 20, 5, 0.
        return when (sortingOption) {
            SortingOption.SEEDS ->
                allResults.sortedBy { it.seeders }
            SortingOption.SEEDS_DESC ->
                allResults.sortedBy { -it.seeders }
            SortingOption.SIZE ->
                allResults.sortedBy { it.size }
            SortingOption.SIZE_DESC ->
                allResults.sortedByDescending { it.size }
            SortingOption.SUBMISSION_DATE ->
                allResults.sortedBy { it.submissionDate }
            SortingOption.SUBMISSION_DATE_DESC ->
                allResults.sortedByDescending { it.submissionDate }
        }.toList()
    }

    /**
     *   Singleton instance.
     */
    companion object {
        /**
         * Created lazily on first access with the no-arg constructor, so one manager is shared by
         * all callers.
         */
        val instance: TorrentTrackerManager by lazy { TorrentTrackerManager() }
    }
}
