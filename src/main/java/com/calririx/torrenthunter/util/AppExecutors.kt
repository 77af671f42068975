package com.calririx.torrenthunter.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Global executors pool.
 */
object AppExecutors {
    /**
     * Daemon threads do not keep the JVM alive once other threads end, so queued work can be
     * dropped on exit.
     */
    private val daemonThreadFactory: (Runnable) -> Thread = { runnable ->
        val thread: Thread = Thread(runnable);
        thread.isDaemon = true;

        thread;
    };

    /**
     * Tasks run one at a time in submit order.
     */
    private fun createSingleThreadExecutor(): ExecutorService {
        return Executors.newSingleThreadExecutor(daemonThreadFactory);
    }

    /**
     * Used to asynchronously process query results.
     */
    val querying: ExecutorService by lazy {
        // A cached pool makes threads as needed and reuses idle ones, so many queries can run at
        // the same time.
        Executors.newCachedThreadPool(daemonThreadFactory)
    };

    // TODO: need to look for a good use case for this executor
    val processing: ExecutorService by lazy {
        createSingleThreadExecutor();
    };

    // TODO: need to look for a good use case for this executor
    val diskIo: ExecutorService by lazy {
        createSingleThreadExecutor();
    };
}
