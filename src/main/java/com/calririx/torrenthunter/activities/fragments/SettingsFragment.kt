/*
 * Builds a settings screen from an XML preference resource and fills two of its lists at runtime.
 * onCreate inflates the preferences, binds three of them by key, fills the torrent client list
 * from activities that can open a magnet link, fills the tracker list from hidden string-set
 * preferences, and disables the proxy checkbox. initViews must run first, because the loaders use
 * the lateinit fields it sets. The client list and the stored client choice share one
 * SharedPreferences store, and a stored class name with no matching handler is reset to the none
 * value.
 */
package com.calririx.torrenthunter.activities.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.MultiSelectListPreference
import android.preference.PreferenceFragment
import com.calririx.torrenthunter.R

class SettingsFragment : PreferenceFragment() {

    /**
     * Used only as query data for finding activities that accept a magnet link.
     */
    private val dummyMagnetUri = "magnet:?xt=urn:btih:c12fe1c06bba254a9dc9f519b335aa7c1367a88a"

    /**
     * Built on first use and reused for every query; only its data is set.
     */
    private val dummyMagnetIntent by lazy {
        val intent = Intent()
        intent.data = Uri.parse(dummyMagnetUri)
        intent
    }

    private val defaultTorrentClientClassNamePreferenceKey by lazy {
        getString(R.string.pref_default_torrent_client_key)
    }

    private val defaultTorrentClientNoneEntryValue by lazy {
        getString(R.string.pref_default_torrent_client_none_entry_value)
    }

    /**
     * Picks alias labels or raw tracker names as display entries; the stored values are tracker
     * names either way.
     */
    private var useTrackerAliases = false

    private lateinit var defaultTorrentClientPreferenceList: ListPreference
    private lateinit var enabledTrackersMultiSelectListPreference: MultiSelectListPreference
    private lateinit var useProxyServerPreference: CheckBoxPreference
    /**
     * Maps app label to activity class name in insertion order, so the none entry comes first. Two
     * apps with the same label share one key, and the later class name replaces the earlier one.
     */
    private lateinit var torrentClientEntries: LinkedHashMap<String, String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)

        initViews()
        loadDefaultTorrentClientPreferenceList()
        loadTrackerPreferenceList()
        disableProxySetting()
    }

    private fun initViews(){
        defaultTorrentClientPreferenceList = findPreference(getString(R.string.pref_default_torrent_client_key)) as ListPreference
        enabledTrackersMultiSelectListPreference = findPreference(getString(R.string.pref_enabled_trackers_key)) as MultiSelectListPreference
        useProxyServerPreference = findPreference(getString(R.string.pref_use_proxy_server_key)) as CheckBoxPreference
    }

    private fun loadDefaultTorrentClientPreferenceList(){
        val compatibleActivities = getMagnetCompatibleActivities()

        // With no handler the list keeps its XML entries and torrentClientEntries stays
        // uninitialized.
        if (compatibleActivities.isEmpty()) {
            defaultTorrentClientPreferenceList.isEnabled = false
            return
        }

        torrentClientEntries = linkedMapOf(getString(R.string.pref_default_torrent_client_none_entry_label) to defaultTorrentClientNoneEntryValue)

        for (activity in compatibleActivities) {
            val appName = getAppLabel(activity.applicationInfo)
            torrentClientEntries.put(appName, activity.name)
        }

        defaultTorrentClientPreferenceList.entryValues = torrentClientEntries.values.toTypedArray()
        defaultTorrentClientPreferenceList.entries = torrentClientEntries.keys.toTypedArray()

        val currentDefaultTorrentClientClassName = getChosenTorrentClientClassName()

        // An unset choice also reads as none, so there is nothing to validate.
        if (currentDefaultTorrentClientClassName == defaultTorrentClientNoneEntryValue)
            return

        val activityClassNames = ArrayList<String>()
        for (activity in compatibleActivities){
            activityClassNames.add(activity.name)
        }

        // Matches on activity class name alone, not package.
        if (!activityClassNames.contains(currentDefaultTorrentClientClassName)) {
            // Default torrent client not installed anymore
            setDefaultTorrentClientClassName()
        }
    }

    private fun loadTrackerPreferenceList(){

        // Both hidden sets must already be stored; a missing set throws here.
        val allTrackers : Set<String> = getSettingPreferences().getStringSet(getString(R.string.hidden_pref_all_trackers), null)!!
        val allTrackersAliases : Set<String> = getSettingPreferences().getStringSet(getString(R.string.hidden_pref_all_tracker_aliases), null)!!

        val sortedTrackers = allTrackers.sorted().toTypedArray()
        // Sorting by the part before the separator keeps labels paired by index with
        // sortedTrackers, as long as each prefix is exactly one tracker name. For example,
        // "alpha:Alpha One" sorts as "alpha" and shows "Alpha One". A string without the separator
        // is used whole for both parts.
        val sortedTrackersAliases = allTrackersAliases.sortedBy { s -> s.substringBefore(TRACKER_NAME_TO_ALIAS_SEPARATOR) }
        val sortedAliasLabels = sortedTrackersAliases.map { s -> s.substringAfter(TRACKER_NAME_TO_ALIAS_SEPARATOR) }.toTypedArray()

        enabledTrackersMultiSelectListPreference.entries = if (useTrackerAliases) sortedAliasLabels else sortedTrackers
        enabledTrackersMultiSelectListPreference.entryValues = sortedTrackers
    }

    private fun disableProxySetting(){
        useProxyServerPreference.isEnabled = false
    }

    private fun getMagnetCompatibleActivities(): List<ActivityInfo> {
        // Flags of 0 add no match filtering; the results are sorted by app label.
        return activity.packageManager.queryIntentActivities(dummyMagnetIntent, 0)
                .asSequence()
                .map( { it.activityInfo!! } )
                .sortedWith(object: Comparator<ActivityInfo> {
                    // Labels are looked up on every comparison and compared in case-sensitive
                    // String order.
                    override public fun compare(a: ActivityInfo, b: ActivityInfo): Int {
                        val aAppName = getAppLabel(a.applicationInfo)
                        val bAppName = getAppLabel(b.applicationInfo)
                        return compareValues(aAppName, bAppName)
                    }
                })
                .toList()
    }

    private fun getAppLabel(applicationInfo: ApplicationInfo) : String {
        return activity.packageManager.getApplicationLabel(applicationInfo).toString()
    }

    private fun getChosenTorrentClientClassName() : String {
        // Falls back to the none value when the key is unset.
        return getSettingPreferences().getString(defaultTorrentClientClassNamePreferenceKey, defaultTorrentClientNoneEntryValue)!!
    }

    private fun setDefaultTorrentClientClassName(){
        // apply updates the in-memory value at once and writes to disk in the background.
        getSettingPreferences().edit()
                .putString(defaultTorrentClientClassNamePreferenceKey, defaultTorrentClientNoneEntryValue)
                .apply()
    }

    private fun getSettingPreferences() : SharedPreferences {
        // The same store the preference widgets read and write.
        return preferenceManager.sharedPreferences
    }

    companion object {
        const val TRACKER_NAME_TO_ALIAS_SEPARATOR = ":"
    }
}
