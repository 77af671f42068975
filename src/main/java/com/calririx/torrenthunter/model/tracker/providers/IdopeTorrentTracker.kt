/*
 * Searches the iDope site for a query, parses each result block of the returned HTML into a
 * BasicTorrentInfo and reports whether a next page exists. The page number is kept per query in
 * pastQueries: a fresh query resets it to 1, and a continuation requests the following page and
 * increments it. toDate turns the ages shown on the site into dates, and magnet links are built
 * from the hidden info hash.
 */
package com.calririx.torrenthunter.model.tracker.providers

import com.calririx.torrenthunter.model.torrent.BasicTorrentInfo
import com.calririx.torrenthunter.model.torrent.DataSize
import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.QueryResult
import com.calririx.torrenthunter.model.tracker.SortingOption
import com.calririx.torrenthunter.model.tracker.providers.interfaces.TorrentTracker
import com.calririx.torrenthunter.model.tracker.request.TorrentTrackerRequestInfo
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap

object IdopeTorrentTracker : TorrentTracker() {

    override val name: String = "iDope"

    override val alias = "Euphoria"

    override val mirrors: List<String> = listOf(
            "https://idope.top",
            "https://idope.torrent.cricket",
            "https://idope.nocensor.cc",
            "https://idope-se.uio.bid"
    )

    /**
     * Pages fetched so far for each query; because QueryInfo equality ignores continuePrevious, a
     * continuation finds the count of the fresh query it extends.
     */
    private val pastQueries: MutableMap<QueryInfo, Int> = LinkedHashMap()

    private const val baseQueryUrl = "torrent-list"

    /**
     * Site sort codes: the number picks the field and a negative sign means descending.
     */
    private val sortingOptionMap: Map<SortingOption, Int> = mapOf(
            SortingOption.SEEDS to 1,
            SortingOption.SEEDS_DESC to -1,
            SortingOption.SIZE to 2,
            SortingOption.SIZE_DESC to -2,
            SortingOption.SUBMISSION_DATE to 3,
            SortingOption.SUBMISSION_DATE_DESC to -3
    )

    override fun query(torrentTrackerRequestInfo: TorrentTrackerRequestInfo): QueryResult {
        val queryInfo = torrentTrackerRequestInfo.queryInfo
        val sortingOrder = sortingOptionMap[queryInfo.sortingOption]
        // For "ubuntu" sorted by SIZE_DESC this builds "torrent-list/ubuntu/?&o=-2"; QueryInfo has
        // already lowercased the query.
        var queryUrl = "$baseQueryUrl/${queryInfo.query}/?&o=$sortingOrder"
        val pastQueryCount = pastQueries[queryInfo]
        // Only a continuation with a stored count asks for a specific page: after 2 pages it
        // appends "&p=3"; otherwise the site's first page is fetched.
        if (queryInfo.continuePrevious && pastQueryCount != null) {
            queryUrl += "&p=${pastQueryCount + 1}"
        }

        val basicTorrentInfo: MutableList<BasicTorrentInfo> = ArrayList()
        val response = getHtmlResponse(queryUrl, torrentTrackerRequestInfo.useProxyServer)

        // When no mirror returned a page, the result is empty but still carries the mirror
        // statuses, so the manager can mark the tracker unreachable.
        if(response.page == null )
            return QueryResult(
                    queryInfo = queryInfo,
                    mirrorResponseStatuses = response.mirrorResponseStatuses
            )

        val torrentDivElements = response.page.select("div.resultdiv")
        // Each div.resultdiv block is one torrent; an unparsable seed count throws out of query.
        torrentDivElements.forEach { element ->
            val resultDivTopElement = element.selectFirst("div.resultdivtop a div.resultdivtopname")
            val resultDivBottomElement = element.selectFirst("div.resultdivbotton")

            val name = resultDivTopElement.text()
            val ageString = resultDivBottomElement.selectFirst("div.resulttime div.resultdivbottontime").text()
            val sizeString = resultDivBottomElement.selectFirst("div.resultlength div.resultdivbottonlength").text()
            val seedsString = resultDivBottomElement.selectFirst("div.resultseed div.resultdivbottonseed").text()
            // The hidden info hash text is appended to the magnet prefix to form the link.
            val magnetLink = magnetBaseUri + resultDivBottomElement.selectFirst("div.hideinfohash").text()

            val size = DataSize.fromString(sizeString)
            val submissionDate = toDate(ageString)
            val seeds = seedsString.toInt()

            val torrentInfo = BasicTorrentInfo(
                    name,
                    size,
                    submissionDate,
                    seeds,
                    null,
                    "",
                    magnetLink
            )
            basicTorrentInfo.add(torrentInfo)
        }

        // A fresh query stores 1; a continuation stores the previous count plus one, or 1 if there
        // is none. Continuing after 1 page fetches p=2 and stores 2.
        pastQueries[queryInfo] = if (queryInfo.continuePrevious) pastQueryCount?.plus(1) ?: 1 else 1
        // More pages are reported only while the page has a #next element.
        return QueryResult(
                queryInfo = queryInfo,
                results = basicTorrentInfo,
                mirrorResponseStatuses = response.mirrorResponseStatuses,
                isLastPage = response.page.selectFirst("#next") == null
        )
    }

    // Turns an age such as "3 weeks" into the date that lies that far in the past
    private fun toDate(ageString: String): Date {
        val ageComponents = ageString.split(" ")
        // Expects a number, a space and a unit; fewer parts throw.
        val ageInt = ageComponents[0].toInt()
        // For "3 weeks" the parts are "3" and "weeks", which gives a date three weeks before now.
        val ageUnit = ageComponents[1]

        // Starts from the current time in the default time zone.
        val calendar = Calendar.getInstance()
        // An unknown unit leaves the current time.
        when (ageUnit) {
            "months", "month" -> calendar.add(Calendar.MONTH, -ageInt)
            "days", "day" -> calendar.add(Calendar.DAY_OF_YEAR, -ageInt)
            "weeks", "week" -> calendar.add(Calendar.WEEK_OF_YEAR, -ageInt)
            "years", "year" -> calendar.add(Calendar.YEAR, -ageInt)
            "decades", "decade" -> calendar.add(Calendar.YEAR, -ageInt * 10)
        }
        return calendar.time
    }

    private const val magnetBaseUri = "magnet:?xt=urn:btih:"
}
