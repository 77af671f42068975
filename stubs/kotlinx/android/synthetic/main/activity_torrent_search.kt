/*
 * Stand-in for the view accessors that the Kotlin Android Extensions plugin (gone from current
 * Kotlin) generated for res/layout/activity_torrent_search.xml: plain lookups by id.
 */
package kotlinx.android.synthetic.main.activity_torrent_search

import android.app.Activity
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calririx.torrenthunter.R

val Activity.rootLayout: CoordinatorLayout get() = findViewById(R.id.rootLayout)
val Activity.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val Activity.rvSearchResultList: RecyclerView get() = findViewById(R.id.rvSearchResultList)
val Activity.tvNoQuery: TextView get() = findViewById(R.id.tvNoQuery)
val Activity.tvNoConnection: TextView get() = findViewById(R.id.tvNoConnection)
val Activity.tvNoResults: TextView get() = findViewById(R.id.tvNoResults)
