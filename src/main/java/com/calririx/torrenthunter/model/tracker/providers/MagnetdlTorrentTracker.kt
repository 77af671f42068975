/*
 * Scrapes search result pages from a torrent index site into BasicTorrentInfo lists, one page per
 * call. The query method builds a path from the query text, the sort order and a page number, and
 * fetches it through getHtmlResponse from the TorrentTracker base. It then walks the result table
 * rows and turns the relative age column into an absolute date with toDate. The object keeps the
 * last fetched page for each QueryInfo in shared mutable state, so a call with continuePrevious
 * set moves on from the page recorded by the previous successful call.
 */
package com.calririx.torrenthunter.model.tracker.providers

import com.calririx.torrenthunter.model.torrent.BasicTorrentInfo
import com.calririx.torrenthunter.model.torrent.DataSize
import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.QueryResult
import com.calririx.torrenthunter.model.tracker.SortingOption
import com.calririx.torrenthunter.model.tracker.providers.interfaces.TorrentTracker
import com.calririx.torrenthunter.model.tracker.request.TorrentTrackerRequestInfo
import java.util.Calendar
import java.util.Date

object MagnetdlTorrentTracker : TorrentTracker() {

    override val name: String
        get() = "MagnetDL"

    override val alias: String
        get() = "Attraction"

    override val mirrors: List<String>
        get() = listOf(
            "http://www.magnetdl.com"
        )

    private val unsupportedQueries = setOf("pussy")
    private val spaceRegex = "\\s".toRegex()

    /**
     * Updated only after a page has been fetched and parsed; the early return on a missing page
     * leaves the entry unchanged, so continuing requests the same page number again.
     */
    private val lastVisitedPageForQueryMap = mutableMapOf<QueryInfo, Int>()

    /**
     * Maps each sort option to the field and direction path segment, which sits between the query
     * and the page number.
     */
    private val sortingOptionMap = mapOf(
        SortingOption.SEEDS to "se/asc",
        SortingOption.SEEDS_DESC to "se/desc",
        SortingOption.SIZE to "size/asc",
        SortingOption.SIZE_DESC to "size/desc",
        SortingOption.SUBMISSION_DATE to "age/asc",
        SortingOption.SUBMISSION_DATE_DESC to "age/desc"
    )

    /**
     * Rejects only queries exactly equal to an entry of unsupportedQueries, and the comparison is
     * case-sensitive.
     */
    override fun canAccept(queryInfo: QueryInfo): Boolean {
        return !unsupportedQueries.contains(queryInfo.query)
    }

    override fun query(torrentTrackerRequestInfo: TorrentTrackerRequestInfo): QueryResult {

        val queryInfo = torrentTrackerRequestInfo.queryInfo
        val sortingOption = sortingOptionMap[queryInfo.sortingOption]
        // Whitespace becomes hyphens and the first character leads the path, e.g. "big buck bunny"
        // with SEEDS_DESC on a fresh search gives "b/big-buck-bunny/se/desc/1/".
        val query = queryInfo.query.replace(spaceRegex, "-")

        val queryPath = "${query.first()}/${query}/${sortingOption}/"
        var pageNumber = (lastVisitedPageForQueryMap[queryInfo] ?: 0)

        // Continuing increments the stored page, so a stored 2 requests page 3; a new search
        // resets to page 1 whatever was stored.
        val finalQueryPath = queryPath + (if (queryInfo.continuePrevious) ++pageNumber else { pageNumber = 1; pageNumber }).toString() + "/"

        val torrents = mutableListOf<BasicTorrentInfo>()

        val torrentTrackerResponse = getHtmlResponse(finalQueryPath, torrentTrackerRequestInfo.useProxyServer)

        if (torrentTrackerResponse.page == null) {
            return QueryResult(queryInfo, torrentTrackerResponse.mirrorResponseStatuses)
        }

        val torrentRows = torrentTrackerResponse.page.select(".download > tbody:nth-child(2) > tr")

        itemsLoop@ for ((index, torrentRow) in torrentRows.withIndex()) {

            // Only even rows are parsed as torrent entries
            if (index % 2 != 0) {
                continue@itemsLoop
            }

            val magnetElement = torrentRow.selectFirst("td:nth-child(1) > a:nth-child(1)")
            // A first cell without a magnet href ends parsing of all remaining rows rather than
            // skipping just this one.
            if (magnetElement == null || !magnetElement.attr("href").startsWith("magnet")) {
                break@itemsLoop
            }

            val magnet = magnetElement.attr("href")

            val nameElement = torrentRow.selectFirst("td:nth-child(2) > a:nth-child(1)")
            val name = nameElement.text()
            // The href is relative, so the first mirror is prepended to form the full URL.
            val url = mirrors.first() + nameElement.attr("href")

            val submissionDate = torrentRow.selectFirst("td:nth-child(3)").text()

            val size = torrentRow.selectFirst("td:nth-child(6)").text()

            val seedersString = torrentRow.selectFirst("td:nth-child(7)").text()
            val leechersString = torrentRow.selectFirst("td:nth-child(8)").text()

            torrents.add(
                BasicTorrentInfo(
                    name,
                    DataSize.fromString(size),
                    submissionDate.toDate(),
                    seedersString.toInt(),
                    leechersString.toInt(),
                    url,
                    magnet
                )
            )
        }

        lastVisitedPageForQueryMap[queryInfo] = pageNumber

        // The result counts as the last page unless the text of the final pager link, lowercased,
        // begins with "next page".
        val reachedLastPage =
            torrentTrackerResponse.page.select("#pages > a")?.last()?.text()?.toLowerCase()?.startsWith("next page")?.not() ?: true

        return QueryResult(queryInfo, torrents, torrentTrackerResponse.mirrorResponseStatuses, reachedLastPage)
    }

    /**
     * Converts a relative age such as "3 days" into now minus that span, and "2 decades" goes back
     * 20 years. An unknown unit leaves the current time unchanged. Expects the amount and the unit
     * as the first two space-separated words.
     */
    private fun String.toDate(): Date {

        val dateComponents = this.split(" ")
        val amount = dateComponents[0].toInt()
        val unit = dateComponents[1]

        val calendar = Calendar.getInstance()

        when (unit) {
            "day" -> calendar.add(Calendar.DAY_OF_YEAR, -amount)
            "days" -> calendar.add(Calendar.DAY_OF_YEAR, -amount)
            "hour" -> calendar.add(Calendar.HOUR_OF_DAY, -amount)
            "hours" -> calendar.add(Calendar.HOUR_OF_DAY, -amount)
            "week" -> calendar.add(Calendar.WEEK_OF_YEAR, -amount)
            "weeks" -> calendar.add(Calendar.WEEK_OF_YEAR, -amount)
            "month" -> calendar.add(Calendar.MONTH, -amount)
            "months" -> calendar.add(Calendar.MONTH, -amount)
            "year" -> calendar.add(Calendar.YEAR, -amount)
            "years" -> calendar.add(Calendar.YEAR, -amount)
            "decade" -> calendar.add(Calendar.YEAR, -amount * 10)
            "decades" -> calendar.add(Calendar.YEAR, -amount * 10)
            "min" -> calendar.add(Calendar.MINUTE, -amount)
            "mins" -> calendar.add(Calendar.MINUTE, -amount)
        }

        return calendar.time
    }
}
