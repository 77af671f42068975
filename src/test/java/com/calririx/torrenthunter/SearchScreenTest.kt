/*
 * Exercises TorrentSearchActivity end to end. It covers the initial placeholder and menu, results
 * per tracker and mixed, query validation, the no-result and no-connection states, unreachable
 * trackers, loading more pages, sorting, and restoring or reloading results. launch writes the two
 * result preferences before building the activity, and search sends an ACTION_SEARCH intent and
 * waits until querying clears. The app refuses a search sent too soon after the previous one, so
 * any later search in a test first calls letTimePass.
 */
package com.calririx.torrenthunter

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.calririx.torrenthunter.activities.TorrentSearchActivity
import com.calririx.torrenthunter.model.tracker.providers.RarbgTorrentTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import trackers.TrackerStandIn

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<TorrentSearchActivity>
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.rvSearchResultList)

    @Before
    fun setUp() = Host.start()

    private fun launch(mix: Boolean = true, showSeedless: Boolean = true) {
        // "mix" merges rows that share a magnet across trackers, while "separate" keeps each
        // tracker's rows; showSeedless decides whether rows without seeders are listed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.pref_multiple_provider_result_behavior_key), if (mix) "mix" else "separate")
            .putBoolean(context.getString(R.string.pref_show_torrents_without_seeds_key), showSeedless)
            .commit()
        controller = Robolectric.buildActivity(TorrentSearchActivity::class.java).setup()
    }

    private fun search(query: String) {
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
        Host.waitFor { !activity.querying }
    }

    /** What the trackers' request interval would let pass after a few seconds. */
    private fun letTimePass() {
        RarbgTorrentTracker.lastQueryTimestamp = 0
    }

    private fun row(position: Int): View {
        // RecyclerView binds only positions near the visible ones, so the test scrolls first.
        list.scrollToPosition(position)
        Host.waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun startsWithPlaceholderAndFullMenu() {
        launch()
        // Before any query, the placeholder shows and the list stays invisible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoQuery).visibility)
        assertEquals(View.INVISIBLE, list.visibility)
        val menu = shadowOf(activity).optionsMenu
        val ids = (0 until menu.size()).map { menu.getItem(it).itemId }
        assertEquals(
            listOf(R.id.menu_search, R.id.menu_sort, R.id.menu_search_manager, R.id.menu_settings,
                R.id.menu_tips_and_tricks, R.id.menu_rate_this_app, R.id.menu_report_a_bug, R.id.menu_contact_dev),
            ids
        )
    }

    @Test
    fun searchShowsEachTrackersRowsAndRecordsTheQuery() {
        launch(mix = false)
        search("Sintel")
        // One row from each of the three trackers; sorting makes the check independent of arrival
        // order.
        assertEquals(listOf("1337x", "MagnetDL", "Rarbg"), activity.torrents.map { it.trackerIdentifier }.sorted())
        val rarbgRow = row(activity.torrents.indexOfFirst { it.trackerIdentifier == "Rarbg" })
        assertEquals("Sintel 2010 1080p open movie", text(rarbgRow, R.id.tvTorrentName))
        assertEquals("1.235 GB", text(rarbgRow, R.id.tvSize))
        assertEquals("120", text(rarbgRow, R.id.tvSeeds))
        assertEquals("14", text(rarbgRow, R.id.tvLeechers))
        // The submission date is shown as a relative time.
        assertTrue(text(rarbgRow, R.id.tvSubmissionDate).endsWith("ago"))

        // The query is stored as typed, keeping its case, together with the count of 3 rows.
        val stored = Host.onDisk { Host.dao().getByQuery("Sintel") }!!
        assertEquals(3, stored.lastResultCount)
        // The suggestion provider registered by Host.start returns the recorded query as its first
        // row.
        val suggestions = context.contentResolver.query(
            Uri.parse("content://${context.getString(R.string.search_suggestion_authority)}/suggestions"),
            null, null, null, null
        )!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            cursor.getString(cursor.getColumnIndexOrThrow("query"))
        }
        assertEquals("Sintel", suggestions)
    }

    @Test
    fun queryExtraRestoredStateAndStaleResultsReload() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.pref_multiple_provider_result_behavior_key), "separate").commit()
        // QUERY_EXTRA starts the search at launch, with no search intent needed.
        val intent = Intent(context, TorrentSearchActivity::class.java).putExtra(TorrentSearchActivity.QUERY_EXTRA, "sintel")
        controller = Robolectric.buildActivity(TorrentSearchActivity::class.java, intent).setup()
        Host.waitFor { !activity.querying }
        assertEquals(3, activity.torrents.size)

        // Recreating restores the three rows and the visible list without a new query.
        controller.recreate()
        Host.waitFor { true }
        assertEquals(3, activity.torrents.size)
        assertEquals(View.VISIBLE, list.visibility)

        // Backdating the stored query time by 31 minutes (31 × 60,000 ms) makes the next resume
        // treat the list as stale and offer a reload in a snackbar.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putLong("propLastQueryTimestamp", System.currentTimeMillis() - 31 * 60_000).commit()
        controller.pause().resume()
        Host.waitFor { activity.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals(
            context.getString(R.string.old_result_list_msg, 30),
            text(activity.window.decorView, com.google.android.material.R.id.snackbar_text)
        )
        letTimePass()
        // The snackbar action reruns the search at once.
        activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(activity.querying)
        Host.waitFor { !activity.querying }
        assertEquals(3, activity.torrents.size)
    }

    @Test
    fun mixedResultsCountTheSameMagnetOnce() {
        launch(mix = true)
        search("sintel")
        // The three trackers' rows share one magnet, so mixing leaves a single row.
        assertEquals(1, activity.torrents.size)
    }

    @Test
    fun seedlessRowsAreRedOrHidden() {
        launch(mix = false)
        search("elephants dream")
        assertEquals(2, activity.torrents.size)
        // Rows with no seeders are kept but shown with their seed count in red.
        assertEquals(Color.RED, row(0).findViewById<TextView>(R.id.tvSeeds).currentTextColor)
        controller.destroy()

        letTimePass()
        launch(mix = false, showSeedless = false)
        search("elephants dream")
        // With seedless rows hidden, nothing is left, so the no-results view shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoResults).visibility)
    }

    @Test
    fun rejectedQueriesToastAndDoNotSearch() {
        launch()
        // Both queries are rejected before any search: "ab" as too short, and the other for '%'
        // and '&', which the message lists as "%&".
        search("ab")
        assertEquals(context.getString(R.string.query_too_short), ShadowToast.getTextOfLatestToast())
        search("ubuntu & co%")
        assertEquals(context.getString(R.string.invalid_query_characters, "%&"), ShadowToast.getTextOfLatestToast())
        // Since neither search ran, the initial placeholder is still shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoQuery).visibility)
    }

    @Test
    fun noMatchNoNetworkAndTooFrequentSearches() {
        launch()
        search("nothing matches this")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoResults).visibility)

        // Sent straight after the previous search, this one is refused with a toast.
        search("sintel")
        assertEquals(context.getString(R.string.querying_too_often), ShadowToast.getTextOfLatestToast())

        letTimePass()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, the no-connection view shows.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        search("sintel")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoConnection).visibility)

        // The connection is lost while the search runs: no connection rather than no results.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // querying is true right after the intent, so the network drops while the search is
        // running, and the screen shows no connection instead of no results.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nothing matches this"))
        assertTrue(activity.querying)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        Host.waitFor { !activity.querying }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoConnection).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.tvNoResults).visibility)
    }

    @Test
    fun unreachableTrackerGivesSnackbarAndDetails() {
        // Refusing 1337x's host leaves the other two trackers' rows and raises a snackbar whose
        // action explains which tracker failed.
        TrackerStandIn.refusedHosts.add(TrackerStandIn.LEETX)
        launch(mix = false)
        search("sintel")
        assertEquals(2, activity.torrents.size)
        val snackbar = activity.unreachableTrackerInfoSnackbar
        assertTrue(snackbar.isShownOrQueued)
        val snackbarView = snackbar.view
        assertEquals(
            context.getString(R.string.cannot_reach_some_trackers),
            text(snackbarView, com.google.android.material.R.id.snackbar_text)
        )
        snackbarView.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            context.getString(R.string.unreachable_tracker_info_content, 1, "1337x", 3),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )

        letTimePass()
        search("sintel")
        // The new search clears the earlier snackbar.
        assertTrue(!snackbar.isShownOrQueued)
    }

    @Test
    fun loadMoreAppendsTheNextPages() {
        launch(mix = false)
        search("ubuntu")
        val firstCount = activity.torrents.size
        // The first pages give 25 + 20 + 40 = 85 rows, and each tracker's count is announced in
        // its own toast.
        assertEquals(25 + 20 + 40, firstCount)
        listOf(25, 20, 40).forEach { assertTrue(ShadowToast.showedToast(context.getString(R.string.load_count_msg, it))) }
        // The load-more button sits in the row after the last result, at position torrents.size.
        val button = row(firstCount).findViewById<Button>(R.id.btnLoadMore)
        assertEquals(View.VISIBLE, button.visibility)

        // Tapped within the trackers' request interval: nothing starts and the button stays.
        button.performClick()
        assertEquals(context.getString(R.string.querying_too_often), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(firstCount, activity.torrents.size)

        // Rarbg's cached rest, 1337x's page 2 of 3 and MagnetDL's page 2 of 2
        letTimePass()
        button.performClick()
        Host.waitFor { !activity.querying }
        // The second load adds 23 + 20 + 8 = 51 rows, for 136 in all.
        assertEquals(firstCount + 23 + 20 + 8, activity.torrents.size)

        letTimePass()
        row(activity.torrents.size).findViewById<Button>(R.id.btnLoadMore).performClick()
        Host.waitFor { !activity.querying }
        // The third load adds the last 144 − 136 = 8 rows; with no tracker having more, the button
        // is hidden.
        assertEquals(48 * 3, activity.torrents.size)
        assertEquals(View.GONE, row(activity.torrents.size).findViewById<Button>(R.id.btnLoadMore).visibility)
    }

    @Test
    fun sortingDialogRerunsTheSearchInTheChosenOrder() {
        launch()
        search("ubuntu")
        shadowOf(activity).clickMenuItem(R.id.menu_sort)
        Host.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.rbSize) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing size and confirming reruns the search in descending size order, compared as
        // DataSize values, and saves the choice in sort_by_size.
        dialog.findViewById<RadioButton>(R.id.rbSize)!!.performClick()
        letTimePass()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor { !activity.querying }
        val sizes = activity.torrents.map { it.size }
        assertTrue(sizes.isNotEmpty())
        assertEquals(sizes.sortedDescending(), sizes)
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("sort_by_size", false))
    }
}
