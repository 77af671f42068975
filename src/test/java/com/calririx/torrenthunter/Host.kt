package com.calririx.torrenthunter

import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkManagerInitializer
import com.calririx.torrenthunter.activities.providers.RecentQuerySuggestionProvider
import com.calririx.torrenthunter.dal.AppDatabase
import com.calririx.torrenthunter.model.tracker.providers.RarbgTorrentTracker
import com.calririx.torrenthunter.util.AppExecutors
import java.util.concurrent.Callable
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
