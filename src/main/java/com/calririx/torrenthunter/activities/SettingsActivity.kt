package com.calririx.torrenthunter.activities

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calririx.torrenthunter.activities.fragments.SettingsFragment

/**
 * Hosts SettingsFragment and hands back RESULT_OK, so the search screen rebuilds or clears its
 * suggestions after the settings close.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
        setResult(Activity.RESULT_OK)
    }
}
