/*
 * Robolectric tests that call each tracker provider's `query` directly and then go through
 * `TorrentTrackerManager`. Every test starts from `Host.start()`. Requests come from `request`,
 * which wraps a query, a sort and a continue flag. The counts asserted follow from the served
 * catalogue: "ubuntu" yields 48 torrents for each tracker, paged as 25 + 23 by Rarbg, 20 + 20 + 8
 * by 1337x and 40 + 8 by MagnetDL. The trackers are reached through their names, with
 * `lastQueryTimestamp` and what-was-loaded bookkeeping surviving between calls, so a
 * `continuePrevious` request only makes sense after a call with the same query and sort.
 */
package com.calririx.torrenthunter

import com.calririx.torrenthunter.model.torrent.TorrentInfo
import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.QueryResult
import com.calririx.torrenthunter.model.tracker.SortingOption
import com.calririx.torrenthunter.model.tracker.TorrentTrackerManager
import com.calririx.torrenthunter.model.tracker.providers.LeetxTorrentTracker
import com.calririx.torrenthunter.model.tracker.providers.MagnetdlTorrentTracker
import com.calririx.torrenthunter.model.tracker.providers.RarbgTorrentTracker
import com.calririx.torrenthunter.model.tracker.request.TorrentTrackerRequestInfo
import com.calririx.torrenthunter.model.tracker.response.MirrorResponseStatusType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import trackers.TrackerStandIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Each tracker's parsing of the stand-in's pages, and the manager's bookkeeping over them. */
@RunWith(RobolectricTestRunner::class)
class TrackersTest {

    /**
     * Expected dates are built in UTC, so the comparisons do not depend on the JVM's time zone.
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Before
    fun setUp() = Host.start()

    private fun request(query: String, sortingOption: SortingOption, continuePrevious: Boolean = false) =
        TorrentTrackerRequestInfo(QueryInfo(query, sortingOption, continuePrevious), false)

    @Test
    fun rarbgParsesTheJsonPagesAndCachesTheRest() {
        // `single()` also checks that exactly one Rarbg row matches `sintel`.
        val sintel = RarbgTorrentTracker.query(request("sintel", SortingOption.SEEDS_DESC)).results.single()
        assertEquals("Sintel 2010 1080p open movie", sintel.name)
        assertEquals("1.235 GB", sintel.size.toString())
        assertEquals(utc.parse("2023-03-02 08:00"), sintel.submissionDate)
        assertEquals(120, sintel.seeders)
        assertEquals(14, sintel.leechers)
        assertTrue(sintel.magnet.startsWith("magnet:?xt=urn:btih:"))

        val first = RarbgTorrentTracker.query(request("ubuntu", SortingOption.SIZE))
        assertEquals(25, first.results.size)
        assertFalse(first.isLastPage)
        // With `SIZE` the first page must come out in ascending size order.
        assertEquals(first.results.sortedBy { it.size }.map { it.name }, first.results.map { it.name })
        // Continuing the same query and sort yields the remaining 23 rows (48 − 25) and marks the
        // last page.
        val rest = RarbgTorrentTracker.query(request("ubuntu", SortingOption.SIZE, continuePrevious = true))
        assertEquals(23, rest.results.size)
        assertTrue(rest.isLastPage)
    }

    @Test
    fun leetxReadsRowsDetailPagesAndTheLastPageLink() {
        val first = LeetxTorrentTracker.query(request("ubuntu", SortingOption.SUBMISSION_DATE_DESC))
        assertEquals(20, first.results.size)
        assertFalse(first.isLastPage)
        val newest = first.results.first()
        assertEquals("Ubuntu 24.04 Desktop amd64 iso", newest.name)
        // 1337x lists only a day, so the expected date is midnight of that day in GMT+2.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+2") }.parse("2023-05-31"), newest.submissionDate)
        assertTrue(newest.url.startsWith("https://1337x.to/torrent/"))
        assertTrue(newest.magnet.startsWith("magnet:?xt=urn:btih:"))
        val dates = first.results.map { it.submissionDate }
        assertEquals(dates.sortedDescending(), dates)

        // The second page (20 rows) is discarded; the third call returns the last 8, so 20 + 20 +
        // 8 = 48.
        LeetxTorrentTracker.query(request("ubuntu", SortingOption.SUBMISSION_DATE_DESC, true))
        val last = LeetxTorrentTracker.query(request("ubuntu", SortingOption.SUBMISSION_DATE_DESC, true))
        assertEquals(8, last.results.size)
        assertTrue(last.isLastPage)

        // Month names are English whatever the device's language.
        val deviceLocale = Locale.getDefault()
        // Dates must still parse with a German default locale. The `finally` restores the original
        // locale so later tests are not affected.
        Locale.setDefault(Locale.GERMAN)
        try {
            assertEquals(20, LeetxTorrentTracker.query(request("ubuntu", SortingOption.SUBMISSION_DATE_DESC)).results.size)
        } finally {
            Locale.setDefault(deviceLocale)
        }
    }

    @Test
    fun magnetdlReadsMagnetRowsAndTheNextPageLink() {
        val first = MagnetdlTorrentTracker.query(request("ubuntu desktop", SortingOption.SEEDS))
        // "ubuntu desktop" matches only 6 rows, all on one page.
        assertEquals(6, first.results.size)
        assertTrue(first.isLastPage)
        // `SEEDS` is ascending, so seeder counts must never decrease down the list.
        assertEquals(first.results.sortedBy { it.seeders }.map { it.seeders }, first.results.map { it.seeders })
        assertTrue(first.results.all { it.name.contains("Desktop") && it.url.startsWith("http://www.magnetdl.com/file/") })

        assertFalse(MagnetdlTorrentTracker.query(request("ubuntu", SortingOption.SEEDS)).isLastPage)
        // Plain "ubuntu" spans two pages, and continuing gives the 8 rows after the first 40.
        assertEquals(8, MagnetdlTorrentTracker.query(request("ubuntu", SortingOption.SEEDS, true)).results.size)
    }

    @Test
    fun refusedTrackerReportsRejection() {
        // Once the MagnetDL host is refused, every request gets a 503. The query must return no
        // rows and exactly one mirror status of `SERVER_REJECTION`.
        TrackerStandIn.refusedHosts.add(TrackerStandIn.MAGNETDL)
        val result = MagnetdlTorrentTracker.query(request("sintel", SortingOption.SEEDS))
        assertTrue(result.results.isEmpty())
        assertEquals(MirrorResponseStatusType.SERVER_REJECTION, result.mirrorResponseStatuses.single().statusType)
        assertFalse(MagnetdlTorrentTracker.getHtmlResponse("s/sintel/se/asc/1/", false).isSuccessful)
        // Clearing the set lets the same page load again; it is also shared by every later test.
        TrackerStandIn.refusedHosts.clear()
        assertTrue(MagnetdlTorrentTracker.getHtmlResponse("s/sintel/se/asc/1/", false).isSuccessful)
    }

    @Test
    fun managerKeepsTheRequestIntervalAndWhatCanBeLoadedMore() {
        val manager = TorrentTrackerManager.instance
        val all = manager.trackerNames.toSet()
        var finished: List<String>? = null
        val results = mutableListOf<TorrentInfo>()
        manager.query(QueryInfo("ubuntu", SortingOption.SEEDS_DESC), false, setOf("Rarbg", "1337x"),
            { results.addAll(it) }, { finished = it }, false)
        Host.waitFor { finished != null }
        // 25 rows from Rarbg plus 20 from 1337x.
        assertEquals(25 + 20, results.size)

        // Right after Rarbg was asked, a query that includes it is refused, while one without it
        // is allowed.
        assertFalse(manager.mayAttemptQuery(all))
        assertTrue(manager.mayAttemptQuery(setOf("1337x", "MagnetDL")))
        // Moving Rarbg's last query 3000 ms into the past is enough for it to be allowed again.
        RarbgTorrentTracker.lastQueryTimestamp = Date().time - 3000
        assertTrue(manager.mayAttemptQuery(all))

        assertTrue(manager.canLoadMore("ubuntu", SortingOption.SEEDS_DESC, setOf("Rarbg")))
        // Only the sort that was queried counts: `SIZE` was never asked, so nothing can load more.
        assertFalse(manager.canLoadMore("ubuntu", SortingOption.SIZE, all))
        // MagnetDL was not part of the query, so there is nothing to continue.
        assertFalse(manager.canLoadMore("ubuntu", SortingOption.SEEDS_DESC, setOf("MagnetDL")))

        finished = null
        manager.query(QueryInfo("ubuntu", SortingOption.SEEDS_DESC, true), false, setOf("Rarbg"),
            { results.addAll(it) }, { finished = it }, false)
        Host.waitFor { finished != null }
        // Continuing Rarbg alone adds its last 23 rows: 45 + 23 = 68. Rarbg is then exhausted,
        // while 1337x still has pages.
        assertEquals(25 + 20 + 23, results.size)
        assertFalse(manager.canLoadMore("ubuntu", SortingOption.SEEDS_DESC, setOf("Rarbg")))
        assertTrue(manager.canLoadMore("ubuntu", SortingOption.SEEDS_DESC, setOf("1337x")))
    }
}
