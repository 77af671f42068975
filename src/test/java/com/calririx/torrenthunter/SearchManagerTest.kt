/*
 * Covers the query-history manager screen and the scheduled repeating of queries. Tests seed rows
 * with store, open TorrentSearchManagerActivity, wait for its rows or its empty placeholder, then
 * tap rows, dialogs and menu items and read the rows back through the DAO. Scheduling is
 * asynchronous: an edit or a reschedule sets isScheduling, Host.runSchedulerService then plays the
 * scheduler job for the named queries, and Host.runWorker runs the periodic QueryPerformerWorker
 * once. Tests therefore call them in that order. setUp cancels leftover work, because WorkManager
 * and its state outlive each test.
 */
package com.calririx.torrenthunter

import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calririx.torrenthunter.activities.TorrentSearchActivity
import com.calririx.torrenthunter.activities.TorrentSearchManagerActivity
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem.QueryRepetitionType
import com.calririx.torrenthunter.model.tracker.providers.RarbgTorrentTracker
import com.calririx.torrenthunter.services.QuerySchedulerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SearchManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<TorrentSearchManagerActivity>
    /**
     * Both getters read through controller on each call, so they follow whichever activity was
     * built last.
     */
    private val manager get() = controller.get()
    private val list get() = manager.findViewById<RecyclerView>(R.id.rvQueryHistoryList)

    @Before
    fun setUp() {
        Host.start()
        QuerySchedulerService.cancelWork()
    }

    /**
     * Every insert runs on the disk executor and blocks until done, so a screen opened afterwards
     * sees the rows.
     */
    private fun store(vararg items: QueryHistoryItem) = Host.onDisk { items.forEach { Host.dao().insert(it) } }

    /**
     * A row that is already flagged repeatable, dated now, with the given repetition type.
     */
    private fun repeatable(rawQuery: String, type: QueryRepetitionType = QueryRepetitionType.INDEFINITE) =
        QueryHistoryItem(rawQuery, Date(), 3, true, type, 30)

    private fun openManager() {
        controller = Robolectric.buildActivity(TorrentSearchManagerActivity::class.java).setup()
        // An empty table shows the placeholder rather than rows, so either condition means the
        // history has loaded.
        Host.waitFor { manager.adapterIsInitialized || manager.findViewById<View>(R.id.tvEmptyQueryHistory).visibility == View.VISIBLE }
    }

    private fun row(position: Int): View {
        Host.waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * isScheduling clears once the scheduler job has finished.
     */
    private fun waitForScheduling() = Host.waitFor { !manager.isScheduling }

    @Test
    fun listsNewestFirstAndSearchesAgainOnTheSearchScreen() {
        // sintel is dated now and debian at 1000 ms, so sintel lists first; its stored count of 21
        // is shown as "20+".
        store(QueryHistoryItem("debian", Date(1000)), QueryHistoryItem("sintel", Date()).apply { lastResultCount = 21 })
        val search = Robolectric.buildActivity(TorrentSearchActivity::class.java).setup().get()
        // The manager is opened for a result; building it from that same intent keeps the result
        // path back to the search screen.
        shadowOf(search).clickMenuItem(R.id.menu_search_manager)
        val started = shadowOf(search).nextStartedActivityForResult
        controller = Robolectric.buildActivity(TorrentSearchManagerActivity::class.java, started.intent).setup()
        Host.waitFor { manager.adapterIsInitialized }

        assertEquals("sintel", row(0).findViewById<TextView>(R.id.tvQuery).text.toString())
        assertEquals("20+", row(0).findViewById<TextView>(R.id.tvLastResultCount).text.toString())
        assertEquals("debian", row(1).findViewById<TextView>(R.id.tvQuery).text.toString())

        // The search button finishes the manager with a result, and receiveResult hands it to the
        // search screen, which then searches sintel.
        row(0).findViewById<View>(R.id.btnSearch).performClick()
        assertTrue(manager.isFinishing)
        shadowOf(search).receiveResult(started.intent, shadowOf(manager).resultCode, shadowOf(manager).resultIntent)
        Host.waitFor { !search.querying }
        assertEquals("sintel", search.query)
        assertTrue(search.torrents.isNotEmpty())
    }

    @Test
    fun emptyHistoryShowsThePlaceholder() {
        openManager()
        assertEquals(View.VISIBLE, manager.findViewById<View>(R.id.tvEmptyQueryHistory).visibility)
    }

    @Test
    fun editMakesTheQueryRepeatableAndSchedulesIt() {
        store(QueryHistoryItem("sintel", Date()))
        openManager()
        row(0).findViewById<View>(R.id.btnEdit).performClick()
        Host.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.cbIsRepeatable) != null }
        // Only the checkbox is changed, so the save keeps the dialog's other defaults.
        ShadowDialog.getLatestDialog().findViewById<CheckBox>(R.id.cbIsRepeatable).isChecked = true
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        // Saving starts scheduling and shows the progress overlay until it ends.
        Host.waitFor { manager.isScheduling }
        assertEquals(View.VISIBLE, manager.findViewById<View>(R.id.clProgressBar).visibility)

        // Completes the scheduling the edit started; the query then appears among the scheduled
        // names.
        Host.runSchedulerService("sintel")
        waitForScheduling()
        assertEquals(setOf("sintel"), QuerySchedulerService.scheduledQueryNames)
        val stored = Host.onDisk { Host.dao().getByQuery("sintel") }!!
        assertTrue(stored.isRepeatable)
        // The untouched defaults are stored: UNTIL_SUCCESSFUL with an interval of 30.
        assertEquals(QueryRepetitionType.UNTIL_SUCCESSFUL, stored.repetitionType)
        assertEquals(30, stored.repetitionInterval)
        // The row's status label updates after scheduling, so the test waits for it.
        Host.waitFor { row(0).findViewById<TextView>(R.id.tvIsScheduled).text == context.getString(R.string.repeatable_status_scheduled_label) }
        assertEquals(View.INVISIBLE, manager.findViewById<View>(R.id.clProgressBar).visibility)
    }

    @Test
    fun editRespectsTheRepeatableLimit() {
        // Five repeatable rows dated now, plus sintel at epoch 0, which therefore sorts last at
        // position 5.
        store(*(1..5).map { repeatable("query $it") }.toTypedArray(), QueryHistoryItem("sintel", Date(0)))
        openManager()
        // An item that is repeatable already can still be changed at the limit.
        row(0).findViewById<View>(R.id.btnEdit).performClick()
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        Host.waitFor { manager.isScheduling }
        // The latest dialog is still the edit dialog, so no limit dialog appeared for an item that
        // was already repeatable.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.cbIsRepeatable) != null)

        // Position 5 may be off screen, and only scrolled-to rows get bound.
        list.scrollToPosition(5)
        row(5).findViewById<View>(R.id.btnEdit).performClick()
        Host.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.cbIsRepeatable) != null }
        ShadowDialog.getLatestDialog().findViewById<CheckBox>(R.id.cbIsRepeatable).isChecked = true
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        // Turning on a sixth repeatable query brings up the limit dialog, whose message takes the
        // limit of 5, and the row stays non-repeatable.
        val limitDialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            context.getString(R.string.repeatable_query_limit_reached_dialog_content, 5),
            limitDialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        assertFalse(Host.onDisk { Host.dao().getByQuery("sintel") }!!.isRepeatable)
    }

    @Test
    fun removeAsksThenDeletesTheRow() {
        store(QueryHistoryItem("debian", Date(1000)), QueryHistoryItem("sintel", Date()))
        openManager()
        // Row 0 is sintel, the newer entry, and the positive button confirms removal.
        row(0).findViewById<View>(R.id.btnRemove).performClick()
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        // Deletion is asynchronous, so the test polls the table until the row is gone.
        Host.waitFor { Host.onDisk { Host.dao().getByQuery("sintel") } == null }
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("debian", row(0).findViewById<TextView>(R.id.tvQuery).text.toString())
    }

    @Test
    fun clearHistoryEmptiesListAndTable() {
        store(QueryHistoryItem("debian", Date()))
        openManager()
        // Clearing asks first, then empties the table and shows the placeholder.
        shadowOf(manager).clickMenuItem(R.id.menu_clear_query_history)
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        Host.waitFor { Host.onDisk { Host.dao().count() } == 0 }
        assertEquals(View.VISIBLE, manager.findViewById<View>(R.id.tvEmptyQueryHistory).visibility)
    }

    @Test
    fun rescheduleAndCancelRepeatableQueries() {
        openManager()
        // With no repeatable rows, rescheduling shows a toast and starts nothing.
        shadowOf(manager).clickMenuItem(R.id.menu_reschedule_repeatable_queries)
        assertEquals(context.getString(R.string.no_repeatable_queries_to_reschedule_message), ShadowToast.getTextOfLatestToast())

        // The row is added after the screen opened, and the test waits for the adapter before
        // using the menu again.
        store(repeatable("sintel").apply { timesRepeated = 4 })
        Host.waitFor { manager.adapterIsInitialized }
        shadowOf(manager).clickMenuItem(R.id.menu_reschedule_repeatable_queries)
        Host.waitFor { manager.isScheduling }
        // Rescheduling resets the repeat count from 4 to 0 before the job runs.
        assertEquals(0, Host.onDisk { Host.dao().getByQuery("sintel") }!!.timesRepeated)
        Host.runSchedulerService("sintel")
        waitForScheduling()
        // The rescheduled toast comes only once the scheduler job has finished.
        assertEquals(context.getString(R.string.repeatable_queries_rescheduled_message), ShadowToast.getTextOfLatestToast())
        assertTrue(QuerySchedulerService.isWorkScheduled())

        // Cancelling asks first, then removes all scheduled work.
        shadowOf(manager).clickMenuItem(R.id.menu_cancel_repeatable_queries)
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(context.getString(R.string.repeatable_queries_cancelled_message), ShadowToast.getTextOfLatestToast())
        assertFalse(QuerySchedulerService.isWorkScheduled())
    }

    @Test
    fun workerNotifiesOfNewResultsAndTheNotificationLeadsBack() {
        Robolectric.buildActivity(TorrentSearchActivity::class.java).setup()
        // One enabled tracker, as a user may choose in Settings, so each run keeps the same copy of a
        // row that several trackers serve with different dates.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putStringSet(context.getString(R.string.pref_enabled_trackers_key), setOf(RarbgTorrentTracker.name))
            .commit()
        // With no earlier submission time and a stored magnet that no result matches, the first
        // run counts its results as new.
        store(repeatable("sintel").apply { timesRepeated = 1; lastNewestResultSubmissionTimestamp = 0; lastResultMagnet = "old" })
        // Enqueues unique work named after the query, which runWorker later finds by that name.
        QuerySchedulerService.startWork(context, setOf("sintel"))
        Host.runSchedulerService("sintel")

        // A run with new results succeeds, adds one to the repeat count (1 to 2), and stores the
        // result count and newest magnet.
        assertTrue(Host.runWorker("sintel") is androidx.work.ListenableWorker.Result.Success)
        val stored = Host.onDisk { Host.dao().getByQuery("sintel") }!!
        assertEquals(2, stored.timesRepeated)
        assertEquals(1, stored.lastResultCount)
        assertTrue(stored.lastResultMagnet!!.startsWith("magnet:"))

        // Exactly one notification is posted, titled with the quoted query.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        val notification = notifications.single()
        assertEquals("New results for \"sintel\"", shadowOf(notification).contentTitle.toString())
        // Its content intent opens the search screen with QUERY_EXTRA set to the query.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals("sintel", opened.getStringExtra(TorrentSearchActivity.QUERY_EXTRA))
        // The first action opens the manager. Since the manager was not opened for a result here,
        // its search button starts TorrentSearchActivity directly with QUERY_EXTRA.
        val managerIntent = shadowOf(notification.actions[0].actionIntent).savedIntent
        controller = Robolectric.buildActivity(TorrentSearchManagerActivity::class.java, managerIntent).setup()
        Host.waitFor { manager.adapterIsInitialized }
        row(0).findViewById<View>(R.id.btnSearch).performClick()
        val next = shadowOf(manager).nextStartedActivity
        assertEquals(TorrentSearchActivity::class.java.name, next.component!!.className)
        assertEquals("sintel", next.getStringExtra(TorrentSearchActivity.QUERY_EXTRA))

        // The same newest magnet on the next run is nothing new.
        RarbgTorrentTracker.lastQueryTimestamp = 0
        // Zeroed so the second run is not refused for querying too soon; finding the same newest
        // magnet, it reports Failure.
        assertTrue(Host.runWorker("sintel") is androidx.work.ListenableWorker.Result.Failure)
    }

    @Test
    fun untilSuccessfulQueryStopsAfterALaterSuccess() {
        Robolectric.buildActivity(TorrentSearchActivity::class.java).setup()
        // UNTIL_SUCCESSFUL with no earlier submission time, so the first run that finds results
        // ends the repetition.
        store(repeatable("sintel", QueryRepetitionType.UNTIL_SUCCESSFUL).apply { timesRepeated = 1; lastNewestResultSubmissionTimestamp = 0 })
        Host.runSchedulerService("sintel")
        assertTrue(Host.runWorker("sintel") is androidx.work.ListenableWorker.Result.Success)
        val stored = Host.onDisk { Host.dao().getByQuery("sintel") }!!
        // After that success the row is no longer repeatable and its name leaves the scheduled
        // set.
        assertFalse(stored.isRepeatable)
        assertFalse(QuerySchedulerService.scheduledQueryNames.contains("sintel"))
    }
}
