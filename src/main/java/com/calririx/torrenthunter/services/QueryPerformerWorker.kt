package com.calririx.torrenthunter.services

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.dal.AppDatabase
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import com.calririx.torrenthunter.model.torrent.TorrentInfo
import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.SortingOption
import com.calririx.torrenthunter.model.tracker.TorrentTrackerManager
import com.calririx.torrenthunter.services.notifications.NewTrackerResultsNotification
import com.calririx.torrenthunter.util.AppExecutors

import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

/**
 * Queries trackers
 */
class QueryPerformerWorker(val context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    private lateinit var datePerformed:Date
    private var notifyOnFirstRun: Boolean = false
    private val minRetryInterval = 3000
    private val maxRetryInterval = 10000
    private val trackerManager by lazy { TorrentTrackerManager.instance }
    private val random:Random by lazy {
        Random()
    }
    private val queryHistoryItemDao by lazy {
        AppDatabase.getInstance(context).queryHistoryItemDao()
    }
    private val enabledTrackerNames: Set<String> by lazy {
        val key = context.getString(R.string.pref_enabled_trackers_key)
        // An absent key yields an empty set. The throw is reached only if getStringSet returns
        // null despite the non-null default.
        getSettingPreferences().getStringSet(key, setOf()) ?: throw NullPointerException()
    }

    private var sortedResults: List<TorrentInfo> = listOf()
    private val countDownLatch:CountDownLatch by lazy {
        // Two counts must land before doWork continues: one from onQueryFinished and one from
        // updateQueryInfo after its DB write, so the run waits for the history row to be
        // persisted.
        CountDownLatch(2)
    }

    companion object {
        const val ARGS_WORK_NAME = "args_work_name"
        const val ARGS_RAW_QUERY = "args_raw_query"
        const val ARGS_SANITIZED_QUERY = "args_sanitized_query"
        const val ARGS_CANCEL_ON_SUCCESS = "args_cancel_on_success"

        private val staticSynchronizationObject = Any()
    }

    /**
     * Performs the work and returns the result
     */
    override fun doWork(): Result {

        // Synchronize only sleep-and-reattempt-query part and unlock for performing search
        synchronized(staticSynchronizationObject) {
            Log.d(getLoggerTag(), "Obtained lock")

            // The lock is held while sleeping, so only one worker at a time polls the tracker
            // manager; the search itself runs after the lock is released.
            while (!mayAttemptQuery()) {
                // Picks a delay in [minRetryInterval, maxRetryInterval), e.g. 3000 + nextInt(7000)
                // gives 3000..9999 ms, which spreads out retries from several workers.
                val retryDelay = random.nextInt(maxRetryInterval - minRetryInterval) + minRetryInterval
                Log.i(getLoggerTag(), "Cannot query. Sleeping for ${retryDelay / 1000} seconds")
                Thread.sleep(retryDelay.toLong())
            }
            Log.d(getLoggerTag(), "Released lock")
        }

        if (isStopped) {
            logWorkerCancellation()
            return Result.failure()
        }
        datePerformed = Date()

        performSearch()
        try {
            countDownLatch.await()
        } catch(ex: InterruptedException) {
            Log.e(getLoggerTag(), "Thread interrupted while waiting for results")
            return Result.failure()
        }

        if (isStopped) {
            logWorkerCancellation()
            return Result.failure()
        }

        if (sortedResults.isEmpty()) {
            Log.w(getLoggerTag(), "No results")
            return Result.failure()
        }
        Log.i(getLoggerTag(), "Found ${sortedResults.size} results")

        val lastResultTs = getLastResultTimestamp()
        val lastResultDate = lastResultTs?.let { Date(it) }
        val topResult = sortedResults.first()

        // Both dates are truncated to the hour at UTC before comparing, so a top result submitted
        // within the same hour as the stored one still counts as old. It is treated as repeated
        // only when its magnet also matches.
        if (lastResultDate != null && topResult.submissionDate.keepOnlyHours() <= lastResultDate.keepOnlyHours()) {
            if (topResult.magnet == getLastResultMagnet()) {
                Log.w(getLoggerTag(), "No new results")
                return Result.failure()
            }
        }

        // timesRepeated was already incremented by updateQueryInfo before this point, so a value
        // of 1 means this is the first completed run.
        if (!isFirstRun() || notifyOnFirstRun) {
            showNewResultNotification()
        }

        // Cancellation on success is skipped on the first run, so a query that already has results
        // when scheduled keeps repeating until a later run finds something new.
        if (!isFirstRun() && cancelOnSuccess()) {
            preventFutureRuns()
            resetQueryType()
        }

        // This must run last, because showNewResultNotification filters against the previously
        // stored timestamp and would find nothing newer once it is overwritten.
        updateQueryInfoWithLastResult()
        return Result.success()
    }

    /**
     * Logs a detailed statement when cancellation of the worker is detected
     */
    private fun logWorkerCancellation() {
        Log.e(getLoggerTag(), "Worker was cancelled")
    }

    /**
     * Opens a notification to the user informing them that new torrents are found for their query
     */
    private fun showNewResultNotification() {

        // Get list of items to show in notification
        val lastResultTs = getLastResultTimestamp()
        var relevantResults = sortedResults

        if (lastResultTs != null) {
            // Only strictly newer items are counted. With no stored timestamp, every result is
            // reported.
            relevantResults = relevantResults.filter { item -> item.submissionDate.time > lastResultTs }
        }
        val processedResults = relevantResults.take(10).map { item -> item.name } // Send 10 most relevant results to notification

        // Show notification
        NewTrackerResultsNotification.notify(context, getRawQuery(), relevantResults.size, datePerformed, processedResults)
    }

    /**
     * Determines whether this worker may attempt to perform the search with the tracker manager
     */
    private fun mayAttemptQuery(): Boolean {
        return trackerManager.mayAttemptQuery(enabledTrackerNames, true)
    }

    /**
     * Performs a search. This method is asynchronous. Upon completion, results are saved to DB and countdownlatch is decremented
     */
    private fun performSearch() {
        val queryInfo = QueryInfo(getSanitizedQuery(), SortingOption.SUBMISSION_DATE_DESC)

        trackerManager.query(queryInfo,
            false,
            enabledTrackerNames,
            this::onQueryResult,
            this::onQueryFinished,
            true)
    }

    /**
     * Callback for trackerManager::query, storing sorted responses as a member variable
     */
    private fun onQueryResult(result: List<TorrentInfo>) {
        // The results are sorted newest first, so first() elsewhere is the newest submission. This
        // replaces the list on each callback instead of accumulating.
        sortedResults = result.sortedByDescending { info -> info.submissionDate }
    }

    /**
     * Callback for trackerManager::query, updating query info and decrementing countdownlatch to notify caller of completion
     */
    private fun onQueryFinished(unreachabledTrackerNames: List<String>) {

        // Run DB-specific code on DB thread since it's IO-blocking 
        runOnDbThread(::updateQueryInfo)
        // This count is made immediately, but the second count comes only after updateQueryInfo
        // finishes on the disk executor.
        countDownLatch.countDown()
    }

    /**
     * Enqueues work for cancellation, preventing future runs of this query
     */
    private fun preventFutureRuns() {
        Log.i(getLoggerTag(), "Preventing future runs")
        QuerySchedulerService.cancelUniqueWork(getWorkName())
    }

    /**
     * Resets the query repetition details and persists them to the DB
     */
    private fun resetQueryType() {
        val queryHistoryItem = getQueryHistoryItem()

        if (queryHistoryItem != null) {
            queryHistoryItem.isRepeatable = false
            queryHistoryItem.repetitionType = null
            queryHistoryItem.repetitionInterval = null
            // timesRepeated is reset to 0, so isFirstRun returns false for any later run of this
            // query.
            queryHistoryItem.timesRepeated = 0
        }

        persistToDb(queryHistoryItem)
    }

    /**
     * Increments the times repeated property, and persists the item to the DB
     */
    private fun updateQueryInfo() {
        val queryHistoryItem = getQueryHistoryItem()

        if (queryHistoryItem != null) {
            queryHistoryItem.timesRepeated++
            queryHistoryItem.dateLastPerformed = datePerformed
            // The result count and date are written before doWork decides whether results are new,
            // so they record every completed search.
            queryHistoryItem.lastResultCount = sortedResults.size
        }

        persistToDb(queryHistoryItem)
        countDownLatch.countDown()
    }

    /**
     * Updates information about this query's last result
     */
    private fun updateQueryInfoWithLastResult() {

        val queryHistoryItem = getQueryHistoryItem()
        if (queryHistoryItem != null) {

            // Populate properties related to last result info with the first item in the results (which is the newest)
            queryHistoryItem.lastResultMagnet = sortedResults.first().magnet
            queryHistoryItem.lastNewestResultSubmissionTimestamp = sortedResults.first().submissionDate.time
        }

        persistToDb(queryHistoryItem)
    }

    /**
     * Persists the specifed item (which should already have its properties updated) to the DB
     */
    private fun persistToDb(item: QueryHistoryItem?) {
        if (item == null) {
            return
        }

        queryHistoryItemDao.update(item)
    }

    /**
     * Retrieves the query info for the raw query assigned to this worker
     */
    private fun getQueryHistoryItem(): QueryHistoryItem? {
        return queryHistoryItemDao.getByQuery(getRawQuery())
    }

    private fun getWorkName(): String {
        // The input keys are required: a missing value throws here, and getRawQuery is also used
        // for the log tag.
        return inputData.getString(ARGS_WORK_NAME)!!
    }

    private fun getRawQuery(): String {
        return inputData.getString(ARGS_RAW_QUERY)!!
    }

    private fun getSanitizedQuery(): String {
        return inputData.getString(ARGS_SANITIZED_QUERY)!!
    }

    private fun cancelOnSuccess(): Boolean {
        return inputData.getBoolean(ARGS_CANCEL_ON_SUCCESS, false)
    }

    /**
     * Returns a tag used for logging
     */
    private fun getLoggerTag(): String {
        return "${QueryPerformerWorker::class.simpleName}_${getRawQuery()}"
    }

    /**
     * Returns the top result's magnet link from the last successful run (or null if not yet reached)
     */
    private fun getLastResultMagnet(): String? {
        return getQueryHistoryItem()?.lastResultMagnet
    }

    /**
     * Returns the last result's timestamp from the last successful run (or null if not yet reached)
     */
    private fun getLastResultTimestamp(): Long? {
        return getQueryHistoryItem()?.lastNewestResultSubmissionTimestamp
    }

    /**
     * Determines whether this is the first query result
     */
    private fun isFirstRun(): Boolean {
        // A missing history item yields null, which is not equal to 1, so the run is not treated
        // as a first run.
        return getQueryHistoryItem()?.timesRepeated == 1
    }

    private fun runOnDbThread(callable:() -> Unit) {
        AppExecutors.diskIo.execute { callable() }
    }

    private fun getSettingPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Removes all time info (except for hours) from a date, at UTC + 0
     */
    private fun Date.keepOnlyHours(): Date {
        // The truncation uses a fixed UTC zone so the result does not depend on the device time
        // zone; only the hour boundary matters.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"))
        calendar.time = this

        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar.time
    }

}
