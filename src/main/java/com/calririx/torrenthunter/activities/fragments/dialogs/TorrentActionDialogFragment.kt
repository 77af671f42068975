/*
 * Shows a dialog of actions for one torrent search result: send its magnet link to a torrent
 * client, open its page in a web browser, share the magnet, or copy it. The companion's
 * newInstance packs the name, magnet, URL and seederless flag into the arguments bundle, and the
 * lazy fields and methods read them back from there. onCreateDialog wires each button to a private
 * method. The send path goes through a seederless warning, then to startClient. startClient
 * matches the saved preferred client against the activities that can view the magnet URI, and
 * otherwise falls back to a chooser or an install prompt.
 */
package com.calririx.torrenthunter.activities.fragments.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calririx.torrenthunter.R
import org.jetbrains.anko.alert

class TorrentActionDialogFragment : DialogFragment() {

    /**
     * Lazy and read through arguments!!, so first access must come after the arguments bundle is
     * set, as newInstance does; otherwise it throws.
     */
    private val torrentUrl: String? by lazy { arguments!!.getString(ARG_TORRENT_URL) }

    private val torrentMagnet: String by lazy { arguments!!.getString(ARG_TORRENT_MAGNET) }

    /**
     * Inflated with a null parent because the AlertDialog attaches it through setView. Being lazy,
     * every findViewById call in onCreateDialog works on this one instance.
     */
    private val dialogView: View by lazy {
        activity!!.layoutInflater.inflate(R.layout.activity_torrent_search_torrent_action_dialog, null)
    }

    /**
     * Defaults to false when the preference is unset. When false, onCreateDialog hides the browser
     * button entirely.
     */
    private val allowOpeningResultsInWebBrowser: Boolean by lazy {
        preferences.getBoolean(getString(R.string.pref_allow_opening_results_in_web_browser_key), false)
    }

    private val defaultTorrentClientClassNamePreferenceKey: String by lazy {
        getString(R.string.pref_default_torrent_client_key)
    }
    /**
     * Sentinel stored under the client preference key to mean no preferred client. It is also the
     * fallback when the key is missing.
     */
    private val defaultTorrentClientNoneEntryValue: String by lazy {
        getString(R.string.pref_default_torrent_client_none_entry_value)
    }

    companion object {
        private const val ARG_TORRENT_NAME = "arg_torrent_name"
        private const val ARG_TORRENT_MAGNET = "arg_torrent_magnet"
        private const val ARG_TORRENT_URL = "arg_torrent_url"
        private const val ARG_TORRENT_IS_SEEDERLESS = "arg_torrent_is_seederless"

        /**
         * torrentUrl may be blank, which leaves the browser button visible but disabled.
         */
        fun newInstance(
                torrentName: String, torrentMagnet: String,
                torrentUrl: String, torrentIsSeederless: Boolean
        ): DialogFragment {
            return TorrentActionDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TORRENT_NAME, torrentName)
                    putString(ARG_TORRENT_MAGNET, torrentMagnet)
                    putString(ARG_TORRENT_URL, torrentUrl)
                    putBoolean(ARG_TORRENT_IS_SEEDERLESS, torrentIsSeederless)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        dialogView.findViewById<Button>(R.id.btnSendToClient).setOnClickListener {
            startClientWithSeederlessTorrentWarning()
        }
        if (allowOpeningResultsInWebBrowser) {
            dialogView.findViewById<Button>(R.id.btnOpenInWebBrowser).run {
                // A URL such as "" or "   " counts as blank. In that case the button gets no click
                // listener.
                if (torrentUrl!!.isBlank()) {
                    isEnabled = false
                } else {
                    isEnabled = true
                    setOnClickListener {
                        openInWebBrowser()
                    }
                }
            }
        } else {
            dialogView.findViewById<Button>(R.id.btnOpenInWebBrowser).visibility = View.GONE
        }
        dialogView.findViewById<Button>(R.id.btnShareMagnet).setOnClickListener { shareMagnet() }
        dialogView.findViewById<Button>(R.id.btnCopyMagnet).setOnClickListener { copyMagnet() }
        val torrentName = arguments!!.getString(ARG_TORRENT_NAME)
        // The title comes from the name argument. All actions live in the custom view, so the
        // builder adds no buttons.
        return AlertDialog.Builder(context!!).run {
            setTitle(torrentName)
            setView(dialogView)
            create()
        }
    }

    private fun startClientWithSeederlessTorrentWarning() {
        // Seederless results get a confirmation alert first. Only OK goes on to startClient, and
        // Cancel does nothing.
        if (arguments!!.getBoolean(ARG_TORRENT_IS_SEEDERLESS)) {
            activity!!.alert(R.string.torrent_action_dialog_seederless_torrent_content,
                    R.string.torrent_action_dialog_seederless_torrent_title
            ) {
                positiveButton(android.R.string.ok) { startClient() }
                negativeButton(android.R.string.cancel) {}
            }.show()
        } else {
            startClient()
        }
    }

    private fun startClient() {
        val magnetViewIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(torrentMagnet)
        }
        // Lists every activity that resolves ACTION_VIEW on the magnet URI. An empty list means
        // nothing can open it, so the user is offered an install page.
        val btClientActivities = activity!!.packageManager.queryIntentActivities(magnetViewIntent, 0)
        if (btClientActivities.isEmpty()) {
            promptForBtClientInstallation()
        } else {
            val chosenClientClassName = chosenTorrentClientClassName()
            // The none sentinel means no preferred client, so the system chooser is shown every
            // time.
            if (chosenClientClassName == defaultTorrentClientNoneEntryValue) {
                startClientChooser(magnetViewIntent)
            } else {
                // Maps activity class name to package name so an explicit component can be set. If
                // two resolvers share a class name, toMap keeps the later one.
                val clientNameToPackageName = btClientActivities
                        .map { Pair(it.activityInfo.name, it.activityInfo.packageName) }
                        .toMap()
                val clientNames = ArrayList<String>(btClientActivities.size)
                for (activityResolveInfo in btClientActivities) {
                    clientNames.add(activityResolveInfo.activityInfo.name)
                }
                // If the stored class is among the current resolvers, it is launched directly.
                // Otherwise, for example when a stored "a.B" is absent from the list, the
                // preference is reset to none and the chooser is shown.
                if (chosenClientClassName in clientNames) {
                    magnetViewIntent.setClassName(clientNameToPackageName[chosenClientClassName]!!, chosenClientClassName)
                    startActivity(magnetViewIntent)
                } else {
                    setDefaultTorrentClientClassName()
                    startClientChooser(magnetViewIntent)
                }
            }
        }
    }

    private fun openInWebBrowser() {
        val actionViewIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(torrentUrl)
        }
        startChooser(actionViewIntent, R.string.torrent_action_dialog_web_browser_chooser_title)
    }

    private fun shareMagnet() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, torrentMagnet)
            type = "text/plain"
        }
        startChooser(shareIntent, R.string.torrent_action_dialog_sharing_chooser_title)
    }

    private fun copyMagnet() {
        val hostActivity = activity!!
        val clipboardManager = hostActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads the magnet from the arguments bundle directly instead of the lazy field. "magnet"
        // is only the clip's label.
        val clipData = ClipData.newPlainText("magnet", arguments!!.getString(ARG_TORRENT_MAGNET))
        clipboardManager.setPrimaryClip(clipData)
        Toast.makeText(hostActivity, R.string.torrent_action_dialog_magnet_copied_msg,
                Toast.LENGTH_SHORT).show()
    }

    private fun promptForBtClientInstallation() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.torrent_action_dialog_missing_bt_client_title)
        builder.setMessage(R.string.torrent_action_dialog_missing_bt_client_content)
        // Yes opens the store page. No passes a null listener, so it just dismisses.
        builder.setPositiveButton(android.R.string.yes) { _, _ -> showBtClientInstallationPage() }
        builder.setNegativeButton(android.R.string.no, null)
        builder.show()
    }

    private fun chosenTorrentClientClassName(): String {
        // Falls back to the none sentinel. !! turns the platform nullable result into a String for
        // the comparison in startClient.
        return preferences.getString(defaultTorrentClientClassNamePreferenceKey,
                defaultTorrentClientNoneEntryValue)!!
    }

    private fun setDefaultTorrentClientClassName() {
        preferences.edit()
                .putString(defaultTorrentClientClassNamePreferenceKey, defaultTorrentClientNoneEntryValue)
                .apply()
    }

    /**
     * Fetched anew on every access from the host activity's default preferences. A reset made by
     * setDefaultTorrentClientClassName is therefore seen on the next read.
     */
    private val preferences: SharedPreferences
        get() {
            return PreferenceManager.getDefaultSharedPreferences(activity)
        }

    private fun showBtClientInstallationPage() {
        try {
            // Opens an app store details page for one fixed client package. If no installed app
            // handles market: URIs, startActivity throws ActivityNotFoundException, which the
            // catch turns into an explanatory alert.
            val biglyBtMarketUri = Uri.parse("market://details?id=com.biglybt.android.client")
            startActivity(Intent(Intent.ACTION_VIEW, biglyBtMarketUri))
        } catch (e: ActivityNotFoundException) {
            // App store is missing
            val builder = AlertDialog.Builder(context!!)
            builder.setPositiveButton(android.R.string.ok, null)
            builder.setTitle(R.string.torrent_action_dialog_missing_app_store_title)
            builder.setMessage(R.string.torrent_action_dialog_missing_app_store_content)
            builder.show()
        }
    }

    private fun startClientChooser(magnetViewIntent: Intent) {
        startChooser(magnetViewIntent, R.string.torrent_action_dialog_client_chooser_title)
    }

    private fun startChooser(intent: Intent, @StringRes labelStringId: Int) {
        // Intent.createChooser forces the system picker with this title, even when only one app
        // handles the intent.
        startActivity(Intent.createChooser(intent, resources.getText(labelStringId)))
    }

}
