/*
 * Keeps WorkManager periodic jobs in step with the repeatable query history rows in the database.
 * Callers enqueue this background job through startWork, optionally naming queries. onHandleWork
 * then reads the repeatable items and cancels scheduled work whose query is no longer among them.
 * It then enqueues a unique periodic worker for each targeted item that is not yet scheduled,
 * pausing between submissions. Scheduled queries are recovered from WorkManager by tag: each
 * worker carries the shared service tag plus its raw query, and scheduledQueryNames strips the
 * shared tags to leave the query name.
 */
package com.calririx.torrenthunter.services

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calririx.torrenthunter.activities.util.sanitizeQuery
import com.calririx.torrenthunter.dal.AppDatabase
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import java.util.concurrent.TimeUnit

class QuerySchedulerService : JobIntentService() {
    /**
     * The handler blocks this long after each submission, so three unscheduled items keep it busy
     * for about 30 seconds.
     */
    private val betweenSubmissionSleepInterval = 10_000L // 10 seconds
    private val appDatabase: AppDatabase by lazy { AppDatabase.getInstance(this) }

    override fun onHandleWork(intent: Intent) {
        // startWork always puts this extra. Its default is an empty array, which below means every
        // repeatable item is targeted.
        val rawQueries =
            (intent.getSerializableExtra(RAW_QUERIES_EXTRA) as Array<String>).toSet()

        val repeatableQueryHistoryItems = readRepeatableQueryHistoryItems()

        // Each cancellation blocks until it completes, and filterUnscheduledQueryHistoryItems
        // reads the scheduled names afresh afterwards.
        cancelDeletedQueries(
            repeatableQueryHistoryItems
                .map { it.rawQuery }
        )

        // For example, requested {"a"} with repeatable items a and b targets only a; an empty
        // request targets both.
        val targetQueryHistoryItems =
            if (rawQueries.isNotEmpty()) repeatableQueryHistoryItems.filter { rawQueries.contains(it.rawQuery) }
            else repeatableQueryHistoryItems

        val unscheduledQueryHistoryItems =
            filterUnscheduledQueryHistoryItems(targetQueryHistoryItems)

        unscheduledQueryHistoryItems.forEach {
            schedule(it)
            Thread.sleep(betweenSubmissionSleepInterval)
        }

        if (unscheduledQueryHistoryItems.isEmpty())
            Log.i(logTag, "No work submitted")
        else Log.i(logTag, "Submitted work count: ${unscheduledQueryHistoryItems.size}")
    }

    private fun schedule(queryHistoryItem: QueryHistoryItem) {
        val rawQuery = queryHistoryItem.rawQuery
        // The raw query is both the unique work name and a tag, which is how scheduledQueryNames
        // maps running work back to a query.
        val workName = queryHistoryItem.rawQuery
        // The worker receives this flag so it can stop repeating once a query succeeds.
        val cancelOnSuccess =
            queryHistoryItem.repetitionType == QueryHistoryItem.QueryRepetitionType.UNTIL_SUCCESSFUL

        val workRequest =
            PeriodicWorkRequest.Builder(
                QueryPerformerWorker::class.java,
                queryHistoryItem.repetitionInterval!!.toLong(),
                TimeUnit.MINUTES
            )
                .setConstraints(workerConstraints)
                .setInputData(
                    Data.Builder()
                        .putString(QueryPerformerWorker.ARGS_RAW_QUERY, rawQuery)
                        .putString(QueryPerformerWorker.ARGS_SANITIZED_QUERY, sanitizeQuery(rawQuery))
                        .putBoolean(QueryPerformerWorker.ARGS_CANCEL_ON_SUCCESS, cancelOnSuccess)
                        .putString(QueryPerformerWorker.ARGS_WORK_NAME, workName)
                        .build()
                )
                .addTag(workName)
                .addTag(workTag)
                .build()

        // REPLACE discards any existing unique work under the same name before enqueuing the new
        // request.
        workManager
            .enqueueUniquePeriodicWork(
                workName,
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
            )
        Log.i(logTag, "Submitted worker for '$rawQuery'")
    }

    private fun filterUnscheduledQueryHistoryItems(
        currentQueryHistoryItems: List<QueryHistoryItem>
    ): List<QueryHistoryItem> {
        // Read once into a local, because the getter makes a blocking WorkManager call each time
        // it is accessed.
        val scheduledQueryNames = scheduledQueryNames

        return currentQueryHistoryItems
            .filterNot { scheduledQueryNames.contains(it.rawQuery) }
    }

    /**
     * Set difference: scheduled {a, b} with current [a] cancels only b.
     */
    private fun cancelDeletedQueries(currentlyRepeatableQueries: List<String>) {
        (scheduledQueryNames.minus(currentlyRepeatableQueries))
            .forEach { cancelUniqueWork(it) }
    }

    private fun readRepeatableQueryHistoryItems(): List<QueryHistoryItem> {
        return appDatabase
            .queryHistoryItemDao()
            .getRepeatable()
    }

    companion object {
        private const val JOB_ID = 1
        private val workManager: WorkManager by lazy { WorkManager.getInstance() }
        private val workerConstraints by lazy {
            Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        }
        // Tags shared by every scheduled worker, i.e. not naming a query
        private val excludedTags by lazy {
            // The qualified class name is listed because WorkManager adds the worker class name to
            // every request's tags.
            arrayOf(
                workTag,
                QueryPerformerWorker::class.qualifiedName
            )
        }

        internal val workTag: String = QuerySchedulerService::class.java.simpleName

        private const val RAW_QUERIES_EXTRA = "raw_queries_extra"
        private val logTag = workTag

        /**
         * The default empty set makes onHandleWork target all repeatable queries.
         */
        fun startWork(context: Context, queriesToSchedule: Set<String> = setOf()) {
            val intent = Intent(context, QuerySchedulerService::class.java)

            intent.putExtra(RAW_QUERIES_EXTRA, queriesToSchedule.toTypedArray())
            JobIntentService.enqueueWork(context, QuerySchedulerService::class.java, JOB_ID, intent)

            Log.i(logTag, "Initialized work")
        }

        fun cancelWork() {
            // Blocks the caller until every worker with the shared tag is cancelled.
            workManager.cancelAllWorkByTag(workTag).result.get()
            Log.i(logTag, "Cancelled work")
        }

        /**
         * The name is the raw query, because schedule uses it as the unique work name.
         */
        fun cancelUniqueWork(name: String) {
            workManager.cancelUniqueWork(name).result.get()
        }

        /**
         * True when at least one unfinished worker with the shared tag exists. This performs a
         * blocking WorkManager lookup.
         */
        fun isWorkScheduled() = scheduledQueryNames.any()

        fun observeWorkChanges(owner: LifecycleOwner, observer: Observer<List<WorkInfo>>) {
            workManager
                .getWorkInfosByTagLiveData(workTag)
                .observe(owner, observer)
        }

        val scheduledQueryNames: Set<String>
            get() {
                // Blocks on the future. Finished work, including cancelled work, is then dropped
                // by filterScheduledQueries.
                val workInfos = workManager.getWorkInfosByTag(workTag).get()
                val scheduledQueries = filterScheduledQueries(workInfos)

                Log.d(logTag, "Found ${scheduledQueries.size} scheduled queries")

                return scheduledQueries.toSet()
            }

        // The single tag left after dropping the shared ones is the query name
        private fun filterScheduledQueries(workInfo: List<WorkInfo>) =
            workInfo
                .filterNot { it.state.isFinished }
                .map { wI ->
                    wI.tags.single { !excludedTags.contains(it) }
                }
    }
}
