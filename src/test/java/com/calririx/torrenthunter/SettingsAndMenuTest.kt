/*
 * Robolectric tests that drive the search screen through its options menu, activity results and
 * back key, and check the dialogs, intents and preferences that follow. Before each test, `setUp`
 * calls `Host.start()` and then builds a fresh `TorrentSearchActivity`, so anything a test
 * installs or stores afterwards is seen only by later menu clicks, results or new activities.
 * Across a test, state is carried by the default `SharedPreferences`, the query history written
 * through `Host.dao()`, and Robolectric's record of started activities and shown dialogs. Dialog
 * texts are compared with the app's string resources rather than literals.
 */
package com.calririx.torrenthunter

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.MultiSelectListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.calririx.torrenthunter.activities.SettingsActivity
import com.calririx.torrenthunter.activities.TorrentSearchActivity
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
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
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsAndMenuTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, so every use fetches the default preferences again from the
     * application context.
     */
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(context)
    private lateinit var activity: TorrentSearchActivity

    @Before
    fun setUp() {
        Host.start()
        activity = Robolectric.buildActivity(TorrentSearchActivity::class.java).setup().get()
    }

    /**
     * Reads the search-suggestion provider the way the search box would and returns each row's
     * `query` column in cursor order. `generateSequence` stops at the first null, which is
     * returned once `moveToNext` fails. The `!!` makes the test throw if the provider gives no
     * cursor at all. `use` closes the cursor.
     */
    private fun suggestions(): List<String> {
        val uri = Uri.parse("content://${context.getString(R.string.search_suggestion_authority)}/suggestions")
        return context.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow("query")) else null }.toList()
        }
    }

    /**
     * Clicking the settings item has to start an activity for a result. The recorded intent is
     * then used to build `SettingsActivity`, so the screen gets exactly what the search activity
     * sent. The intent is returned as well, so the test can later hand a result back through
     * `receiveResult`.
     */
    private fun openSettings(): Pair<Intent, SettingsActivity> {
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        val started = shadowOf(activity).nextStartedActivityForResult
        return started.intent to Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun settingsListTheClientsAndTrackersThenRebuildOrClearSuggestions() {
        // Registers an app that handles `magnet` VIEW intents, so it should appear in the client
        // list.
        Host.install(ComponentName("org.example.client", "org.example.client.AddTorrentActivity"), "magnet", Intent.ACTION_VIEW)
        preferences.edit().putString(context.getString(R.string.pref_default_torrent_client_key), "org.example.Gone").commit()
        Host.onDisk { Host.dao().insert(QueryHistoryItem("debian", Date())) }
        val (intent, settings) = openSettings()
        // The preference fragment is expected to sit directly in the activity's content view.
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val clients = fragment.findPreference(context.getString(R.string.pref_default_torrent_client_key)) as ListPreference
        // The entry values are `none` followed by the handler's activity class name, with no
        // separate package entry.
        assertEquals(listOf("none", "org.example.client.AddTorrentActivity"), clients.entryValues.map { it.toString() })
        assertEquals("none", preferences.getString(context.getString(R.string.pref_default_torrent_client_key), null))
        val trackers = fragment.findPreference(context.getString(R.string.pref_enabled_trackers_key)) as MultiSelectListPreference
        assertEquals(listOf("1337x", "MagnetDL", "Rarbg"), trackers.entryValues.map { it.toString() })
        // The proxy preference has to be present but disabled.
        assertFalse(fragment.findPreference(context.getString(R.string.pref_use_proxy_server_key)).isEnabled)
        // Settings reports `RESULT_OK` as soon as it opens, before anything is changed.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // Hands the result back to the search activity, which should rebuild suggestions from
        // history, giving just `debian` here.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        Host.waitFor { suggestions() == listOf("debian") }

        (fragment.findPreference(context.getString(R.string.pref_show_search_suggestions_key)) as CheckBoxPreference).isChecked = false
        // The same request intent is reused. With suggestions switched off, the same result should
        // now leave the provider empty.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        Host.waitFor { suggestions().isEmpty() }
    }

    @Test
    fun tipsRatingAndChangelogShownOnce() {
        // The changelog dialog should already be up from the activity built in `setUp`.
        assertEquals(context.getString(R.string.changelog_dialog_content), Host.latestDialogMessage())
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        // Counts the dialogs after the changelog is dismissed. Starting a second activity must add
        // none, which shows the changelog appears only once.
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(TorrentSearchActivity::class.java).setup()
        Host.waitFor { true }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        shadowOf(activity).clickMenuItem(R.id.menu_tips_and_tricks)
        assertEquals(context.getString(R.string.tips_and_tricks_dialog_content), Host.latestDialogMessage())
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)

        shadowOf(activity).clickMenuItem(R.id.menu_rate_this_app)
        assertEquals(context.getString(R.string.app_rating_dialog_content), Host.latestDialogMessage())
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        val store = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("market://details?id=${context.packageName}", store.dataString)
    }

    @Test
    fun reportABugAndContactOpenAnEmailDraftOrExplainItsAbsence() {
        shadowOf(activity).clickMenuItem(R.id.menu_contact_dev)
        // With no mail app installed yet, contacting the developer explains that no email client
        // exists instead of starting one.
        assertEquals(context.getString(R.string.missing_email_dialog_content), Host.latestDialogMessage())

        // After a `mailto` SENDTO handler is installed, the bug report first shows an explanatory
        // dialog and only starts the email once its positive button is pressed.
        Host.install(ComponentName("org.example.mail", "org.example.mail.ComposeActivity"), "mailto", Intent.ACTION_SENDTO)
        shadowOf(activity).clickMenuItem(R.id.menu_report_a_bug)
        assertEquals(context.getString(R.string.issue_alert_dialog_content), Host.latestDialogMessage())
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("Torrent Search - issue report", email.getStringExtra(Intent.EXTRA_SUBJECT))
        // Only the start of the body is checked, since the version code depends on the runtime.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Detected Android version code: "))
    }

    @Test
    fun backAsksBeforeLeavingWhileQueriesAreScheduled() {
        // A history item marked for indefinite repetition.
        Host.onDisk { Host.dao().insert(QueryHistoryItem("sintel", Date(), null, true, QueryHistoryItem.QueryRepetitionType.INDEFINITE, 60)) }
        // With the work cancelled, back finishes the activity at once, even though that item is
        // stored.
        QuerySchedulerService.cancelWork()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val waiting = Robolectric.buildActivity(TorrentSearchActivity::class.java).setup().get()
        // Running the scheduler service for `sintel` makes a second activity ask before leaving.
        // It stays open until the exit dialog's positive button is pressed.
        Host.runSchedulerService("sintel")
        waiting.onBackPressed()
        assertEquals(context.getString(R.string.app_exit_dialog_content), Host.latestDialogMessage())
        assertFalse(waiting.isFinishing)
        Host.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(waiting.isFinishing)
        QuerySchedulerService.cancelWork()
    }
}
