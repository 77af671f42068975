package com.calririx.torrenthunter

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkManagerInitializer
import androidx.work.impl.utils.futures.SettableFuture
import com.calririx.torrenthunter.activities.providers.RecentQuerySuggestionProvider
import com.calririx.torrenthunter.dal.AppDatabase
import com.calririx.torrenthunter.model.tracker.providers.RarbgTorrentTracker
import com.calririx.torrenthunter.services.QueryPerformerWorker
import com.calririx.torrenthunter.services.QuerySchedulerService
import com.calririx.torrenthunter.util.AppExecutors
import java.util.concurrent.Executors
import java.util.concurrent.Callable
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import trackers.TrackerStandIn

/**
 * The host's part that Android does and Robolectric doesn't: it creates the providers the manifest
 * declares, as at process start, and brings up the tracker stand-in. The app's singletons live for
 * the whole JVM, as they would for one process, so each test starts from an empty history and a
 * tracker manager that may query again.
 */
object Host {
    fun start() {
        TrackerStandIn.start()
        TrackerStandIn.refusedHosts.clear()
        Robolectric.setupContentProvider(
            RecentQuerySuggestionProvider::class.java,
            RecentQuerySuggestionProvider::class.qualifiedName
        )
        if (WorkManagerImpl.getInstance() == null) {
            Robolectric.setupContentProvider(
                WorkManagerInitializer::class.java,
                "com.calririx.torrenthunter.workmanager-init"
            )
        }
        onDisk { dao().deleteAll() }
        RarbgTorrentTracker.lastQueryTimestamp = 0
    }

    fun dao() = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).queryHistoryItemDao()

    /** Room refuses the main thread, which is the test's thread here. */
    fun <T> onDisk(block: () -> T): T = AppExecutors.diskIo.submit(Callable(block)).get()

    /**
     * Plays JobScheduler: hands QuerySchedulerService the work that startWork enqueued for these
     * queries (Robolectric's JobScheduler keeps no work items), on a thread of its own.
     */
    fun runSchedulerService(vararg rawQueries: String) {
        val service = Robolectric.buildService(QuerySchedulerService::class.java).create().get()
        val intent = Intent(service, QuerySchedulerService::class.java)
            .putExtra("raw_queries_extra", arrayOf(*rawQueries))
        val onHandleWork = QuerySchedulerService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        onHandleWork.isAccessible = true
        val done = Executors.newSingleThreadExecutor().submit { onHandleWork.invoke(service, intent) }
        waitFor(60) { done.isDone }
        done.get()
    }

    /** Plays WorkManager's scheduler: runs the periodic worker enqueued under [rawQuery] once. */
    fun runWorker(rawQuery: String): ListenableWorker.Result {
        val app = RuntimeEnvironment.getApplication()
        val workManager = WorkManagerImpl.getInstance(app)
        val info = workManager.getWorkInfosForUniqueWork(rawQuery).get().single { !it.state.isFinished }
        val input = onDisk { workManager.workDatabase.workSpecDao().getWorkSpec(info.id.toString()).input }
        val parameters = WorkerParameters(
            info.id, input, info.tags, WorkerParameters.RuntimeExtras(), 0, AppExecutors.querying,
            workManager.workTaskExecutor, WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )
        val worker = QueryPerformerWorker(app, parameters)
        val result = Executors.newSingleThreadExecutor().submit(Callable { worker.doWork() })
        waitFor(60) { result.isDone }
        return result.get()
    }

    /** Installs an app whose activity takes [scheme] links for [action], as a user's device would have. */
    fun install(component: ComponentName, scheme: String, action: String = Intent.ACTION_VIEW) {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    fun latestDialogMessage(): String {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    fun clickLatestDialog(which: Int) {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        waitFor { true }
    }

    /** Runs the main looper until [done] holds, as the UI thread would while work finishes. */
    fun waitFor(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }
}
