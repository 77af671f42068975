/*
 * Starts `Host`, builds the search activity through its full lifecycle and prints its title,
 * whichever of the three empty-state texts are visible and the options-menu titles. It makes no
 * assertions, so it only fails if something throws. When the `query` system property is set, it
 * delivers a search intent to the running activity, waits until `querying` turns false, and prints
 * the row count, any visible no-connection or no-results text and one line per torrent.
 */
package com.calririx.torrenthunter

import android.app.SearchManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calririx.torrenthunter.activities.TorrentSearchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Robolectric plays Android, launching the search screen as the launcher would and
 * printing what it shows. With -Dquery=..., the query is typed into the search box and the rows
 * found for it are printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        Host.start()
        val controller = Robolectric.buildActivity(TorrentSearchActivity::class.java).setup()
        val activity = controller.get()
        // Only visible texts are kept, so the printout shows which empty state the screen is in.
        val visible = listOf(R.id.tvNoQuery, R.id.tvNoConnection, R.id.tvNoResults)
            .map { activity.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }
        println("== ${activity.title}")
        visible.forEach { println(it.text) }
        val menu = shadowOf(activity).optionsMenu
        println("Menu: " + (0 until menu.size()).joinToString(", ") { menu.getItem(it).title })

        // Without `-Dquery` the run ends here, after the menu line.
        val query = System.getProperty("query") ?: return
        // `newIntent` hands `ACTION_SEARCH` to the already running activity, as a submitted search
        // would.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
        Host.waitFor { !activity.querying }
        val list = activity.findViewById<RecyclerView>(R.id.rvSearchResultList)
        println("Search \"$query\": ${activity.torrents.size} rows")
        if (list.visibility != View.VISIBLE) {
            listOf(R.id.tvNoConnection, R.id.tvNoResults).map { activity.findViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE }.forEach { println(it.text) }
        }
        activity.torrents.forEach {
            // A missing leecher count prints as `-`.
            println("${it.name} | ${it.trackerIdentifier} | ${it.size} | seeds ${it.seeders} | leechers ${it.leechers ?: "-"} | ${it.submissionDate}")
        }
    }
}
