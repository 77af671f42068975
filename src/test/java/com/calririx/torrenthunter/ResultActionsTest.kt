/*
 * Drives the dialog that opens when a search result is tapped. It covers sending the magnet to a
 * torrent client, the prompts shown when no client or app store can take it, opening in a browser,
 * sharing and copying. Each test runs a real search in TorrentSearchActivity, lets the main looper
 * run through Host.waitFor until the dialog appears, then checks the intents the activity started
 * through its Robolectric shadow. Host.install registers activities for a link scheme in the
 * shadow package manager, so those intents resolve.
 */
package com.calririx.torrenthunter

import android.app.SearchManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calririx.torrenthunter.activities.TorrentSearchActivity
import com.calririx.torrenthunter.model.tracker.providers.RarbgTorrentTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultActionsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Registered as the magnet handler in the tests that need one; its class name is what the
     * default-client preference stores.
     */
    private val client = ComponentName("org.example.client", "org.example.client.AddTorrentActivity")
    /**
     * Set by openFirstResult, so each test calls that before reading the activity.
     */
    private lateinit var activity: TorrentSearchActivity

    @Before
    fun setUp() = Host.start()

    /** Searches [query] and taps its first row, which opens the action dialog. */
    private fun openFirstResult(query: String, allowBrowser: Boolean = false): AlertDialog {
        // "separate" keeps each tracker's rows apart, and the browser flag decides whether
        // btnOpenInWebBrowser is shown. commit writes synchronously, so the activity built next
        // reads these values.
        preferences.edit()
            .putString(context.getString(R.string.pref_multiple_provider_result_behavior_key), "separate")
            .putBoolean(context.getString(R.string.pref_allow_opening_results_in_web_browser_key), allowBrowser)
            .commit()
        val controller = Robolectric.buildActivity(TorrentSearchActivity::class.java).setup()
        activity = controller.get()
        // Delivers the query the way a system search would, through a new ACTION_SEARCH intent.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
        Host.waitFor { !activity.querying }
        val list = activity.findViewById<RecyclerView>(R.id.rvSearchResultList)
        // Rows are bound on later looper passes, so the test waits for the first holder before
        // tapping it.
        Host.waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The dialog appears only after the click has been handled on the main looper.
        Host.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnSendToClient) != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun sendsTheMagnetToTheDefaultClientElseThroughAChooser() {
        // With the client installed for magnet links and named as the default, sending starts an
        // explicit intent to that component whose data is the row's magnet.
        Host.install(client, "magnet")
        preferences.edit().putString(context.getString(R.string.pref_default_torrent_client_key), client.className).commit()
        val dialog = openFirstResult("sintel")
        dialog.findViewById<View>(R.id.btnSendToClient)!!.performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(client, sent.component)
        assertEquals(activity.torrents[0].magnet, sent.dataString)

        // The default now names a class that no installed activity has, so sending falls back to a
        // chooser and the preference is reset to "none".
        preferences.edit().putString(context.getString(R.string.pref_default_torrent_client_key), "org.example.Gone").commit()
        dialog.findViewById<View>(R.id.btnSendToClient)!!.performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertEquals("none", preferences.getString(context.getString(R.string.pref_default_torrent_client_key), null))
    }

    @Test
    fun seederlessTorrentAsksFirst() {
        Host.install(client, "magnet")
        // The first row for this query has no seeders, so sending asks for confirmation first.
        openFirstResult("elephants dream").findViewById<View>(R.id.btnSendToClient)!!.performClick()
        assertEquals(context.getString(R.string.torrent_action_dialog_seederless_torrent_content), Host.latestDialogMessage())
        // Nothing has been started before the user confirms.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun withoutAClientTheInstallPromptLeadsToTheStoreOrExplainsItsAbsence() {
        // With activity checks on, intents that no installed activity can handle are refused. With
        // no magnet handler, the client-missing prompt appears, and confirming it looks for a
        // store, which is missing as well.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val dialog = openFirstResult("sintel")
        dialog.findViewById<View>(R.id.btnSendToClient)!!.performClick()
        assertEquals(context.getString(R.string.torrent_action_dialog_missing_bt_client_content), Host.latestDialogMessage())
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(context.getString(R.string.torrent_action_dialog_missing_app_store_content), Host.latestDialogMessage())

        // Once a market-scheme handler exists, the same two taps start a market link to a client's
        // details page.
        Host.install(ComponentName("org.example.store", "org.example.store.DetailsActivity"), "market")
        dialog.findViewById<View>(R.id.btnSendToClient)!!.performClick()
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.biglybt.android.client", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun browserShareAndCopy() {
        // With the browser preference off, the browser button is hidden.
        assertEquals(View.GONE, openFirstResult("sintel").findViewById<View>(R.id.btnOpenInWebBrowser)!!.visibility)

        // Zeroed so the second search is not refused as too frequent.
        RarbgTorrentTracker.lastQueryTimestamp = 0
        val dialog = openFirstResult("sintel", allowBrowser = true)
        val torrent = activity.torrents[0]
        dialog.findViewById<View>(R.id.btnOpenInWebBrowser)!!.performClick()
        // Browser and share go through a chooser, and the actual intent travels in EXTRA_INTENT.
        val browse = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(torrent.url, browse.dataString)

        dialog.findViewById<View>(R.id.btnShareMagnet)!!.performClick()
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(torrent.magnet, share.getStringExtra(Intent.EXTRA_TEXT))

        // Copy places the magnet on the clipboard and confirms with a toast.
        dialog.findViewById<View>(R.id.btnCopyMagnet)!!.performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals(torrent.magnet, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(context.getString(R.string.torrent_action_dialog_magnet_copied_msg), ShadowToast.getTextOfLatestToast())
        // Rules out the browser check above having matched an empty address.
        assertFalse(torrent.url.isBlank())
    }
}
