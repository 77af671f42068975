/*
 * Scrapes 1337x search listings for a query and turns each row into a BasicTorrentInfo. query
 * builds a path from the query text, the sort segment and a page number that
 * lastVisitedPageForQueryMap keeps per QueryInfo, then fetches the listing through
 * getHtmlResponse. It fetches each row's detail page on a cached thread pool to read the magnet
 * link. Rows are stored by row index so the returned list keeps listing order. Dates from the
 * listing are parsed by the toDate extensions in the server's GMT+2 zone.
 */
package com.calririx.torrenthunter.model.tracker.providers

import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.QueryResult
import com.calririx.torrenthunter.model.tracker.SortingOption
import com.calririx.torrenthunter.model.tracker.providers.interfaces.TorrentTracker
import com.calririx.torrenthunter.model.tracker.request.TorrentTrackerRequestInfo
import com.calririx.torrenthunter.model.torrent.BasicTorrentInfo
import com.calririx.torrenthunter.model.torrent.DataSize
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.jsoup.nodes.Element

object LeetxTorrentTracker : TorrentTracker() {

    private const val baseQueryUrl = "sort-search"

    override val alias = "Elite"
    override val name = "1337x"
    override val mirrors = listOf("https://1337x.to")

    /**
     * Holds the page number last fetched for each QueryInfo, matched by QueryInfo equality.
     * Because this is an object, the map is shared by every call.
     */
    private val lastVisitedPageForQueryMap = mutableMapOf<QueryInfo, Int>()

    // Server time zone is GMT+2
    private val serverTimeZone by lazy { TimeZone.getTimeZone("GMT+2") }

    /**
     * Gives the path segment for each sort option; only these six options have one.
     */
    private val sortingOptionMap = mapOf(
        SortingOption.SEEDS to "seeders/asc",
        SortingOption.SEEDS_DESC to "seeders/desc",
        SortingOption.SIZE to "size/asc",
        SortingOption.SIZE_DESC to "size/desc",
        SortingOption.SUBMISSION_DATE to "time/asc",
        SortingOption.SUBMISSION_DATE_DESC to "time/desc"
    )

    override fun query(torrentTrackerRequestInfo: TorrentTrackerRequestInfo): QueryResult {
        val queryInfo = torrentTrackerRequestInfo.queryInfo
        val sortingOption = queryInfo.sortingOption

        val queryPath =
            "$baseQueryUrl/${queryInfo.query}/${sortingOptionMap[sortingOption]}/"

        // A query not seen before reads as 0. With continuePrevious, a stored 3 means page 4 is
        // requested and recorded; without it, page 1 is used.
        val previousLastVisitedPageForQuery = lastVisitedPageForQueryMap[queryInfo] ?: 0
        var lastVisitedPage = 1

        val queryUrl =
            queryPath + if (queryInfo.continuePrevious) "${previousLastVisitedPageForQuery + 1}".also {
                lastVisitedPage = previousLastVisitedPageForQuery + 1
            } else {
                lastVisitedPage.toString()
            } + "/"

        // Worker threads write into this map at the same time, so it is synchronized. Keying by
        // row index lets toSortedMap restore listing order whatever order the workers finish in.
        val torrentInfoMap = Collections.synchronizedMap(mutableMapOf<Int, BasicTorrentInfo>())

        val htmlResponse =
            getHtmlResponse(queryUrl, torrentTrackerRequestInfo.useProxyServer)

        // No listing page was returned, so the result carries only the mirror statuses.
        if (htmlResponse.page == null) {
            return QueryResult(queryInfo, htmlResponse.mirrorResponseStatuses)
        } else {
            val callables = mutableListOf<Callable<Any>>()
            val threadPool = Executors.newCachedThreadPool()

            htmlResponse.page.select(".table-list > tbody:nth-child(2) > tr")
                .forEachIndexed { torrentIndex, element: Element ->

                    val torrentTitleElement =
                        element.selectFirst("td:nth-child(1) > a:nth-child(2)")

                    val name = torrentTitleElement.text()

                    // Drops the first character of the href, e.g. "/torrent/1/x/" becomes
                    // "torrent/1/x/", so it can be joined after the mirror with a single slash.
                    val torrentUrl =
                        torrentTitleElement.attr("href").substring(1)

                    // A row whose detail page comes back null is skipped, so the results can hold
                    // fewer entries than the listing has rows.
                    val torrentCallable = Executors.callable(Runnable {
                        val torrentPageHtmlResponse =
                            getHtmlResponse(torrentUrl, torrentTrackerRequestInfo.useProxyServer)

                        if (torrentPageHtmlResponse.page != null) {

                            val magnetUrl = torrentPageHtmlResponse.page
                                .selectFirst(".download-links-dontblock > li:nth-child(1) > a:nth-child(1)")
                                .attr("href")

                            val time = element.selectFirst("td:nth-child(4)").text()

                            val seedsCount = element.selectFirst("td:nth-child(2)").text()
                            val leechCount = element.selectFirst("td:nth-child(3)").text()

                            val size = element.selectFirst("td:nth-child(5)")
                                .text()
                                .removeSuffix(seedsCount) // This is necessary because the format is <size> <seeds>.

                            torrentInfoMap[torrentIndex] = BasicTorrentInfo(
                                name = name,
                                size = DataSize.fromString(size),
                                submissionDate = time.toDate(),
                                seeders = seedsCount.toInt(),
                                leechers = leechCount.toInt(),
                                url = "${mirrors.first()}/$torrentUrl",
                                magnet = magnetUrl
                            )
                        }
                    })

                    callables.add(torrentCallable)
                }

            // invokeAll blocks until every callable has finished, so torrentInfoMap is complete
            // before it is read below.
            threadPool.invokeAll(callables)
            threadPool.shutdown()

            // This is reached only after a listing page arrived, so a failed fetch leaves the
            // stored page unchanged.
            lastVisitedPageForQueryMap[queryInfo] = lastVisitedPage

            // Takes the last path segment of the last-page link, e.g. ".../7/" gives 7, and
            // compares it with the page just fetched. A missing link or href leaves this null.
            val reachedLastPage = htmlResponse.page.selectFirst(".last > a:nth-child(1)")?.run {
                attr("href")?.run {
                    removeSuffix("/").substringAfterLast("/").toInt() == lastVisitedPage
                }
            }

            return QueryResult(
                queryInfo = queryInfo,
                results = torrentInfoMap.toSortedMap().values.toList(),
                mirrorResponseStatuses = htmlResponse.mirrorResponseStatuses,
                // Default to true when unavailable.
                isLastPage = reachedLastPage ?: true
            )
        }
    }

    /**
     * Removes ordinal suffixes and then picks a format. Text that starts with a letter is an older
     * date that includes a year. Text with a colon is a time from today. Any other text is an hour
     * with a month and day in the current year.
     */
    private fun String.toDate(): Date {
        val noThLetters = replace("(st|nd|rd|th)".toRegex(), "")

        if (noThLetters.first().isLetter()) {

            // e.g. Jul. 20 '18
            return "MMM. d ''yy".toDate(noThLetters)

        } else {

            // e.g. 11:50am | 11am Sep. 25
            // Convert am to space-AM
            val timeWithSpaceAm = noThLetters.replace("am", " AM")
                .replace("pm", " PM")

            // Because the upload date doesn't return a year, we'll be using the current year.
            return Calendar.getInstance().apply {
                timeZone = serverTimeZone
            }.let { calendar ->

                val year = calendar.get(Calendar.YEAR)
                // Today's date in GMT+2 is read before calendar.time is overwritten. A parsed
                // time-only string carries the epoch date of 1970-01-01.
                val month = calendar.get(Calendar.MONTH)
                val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

                if (timeWithSpaceAm.contains(":")) { // Time only (e.g. 11:50am)
                    calendar.time = "h:m a".toDate(timeWithSpaceAm)

                    // Use the current month.
                    calendar.set(Calendar.MONTH, month)
                    // Use the current day of month.
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                } else {
                    // For example, "11 AM Sep. 25" parses into 1970 and then gets the current year
                    // below.
                    calendar.time = "h a MMM. d".toDate(timeWithSpaceAm)
                }

                // Current year
                calendar.set(Calendar.YEAR, year)

                calendar.time
            }
        }
    }

    /**
     * The receiver is the pattern and the argument is the text. The English locale is needed so
     * month abbreviations like "Sep." parse. A text that does not match makes parse throw.
     */
    private fun String.toDate(date: String) =
        SimpleDateFormat(this, Locale.ENGLISH).apply {
            timeZone = serverTimeZone
        }.parse(date)!!
}
