/*
 * Searches the torrent API at its single mirror and turns the JSON answer into BasicTorrentInfo
 * lists. query first makes sure a session token exists and is under ten minutes old, asking
 * renewToken for a new one when it is not. It then sends the search, parses the reply with Klaxon
 * and sorts ascending options locally. Results beyond the first page are kept in a cache keyed by
 * QueryInfo, and a later continuation call with an equal QueryInfo gets them without a network
 * request.
 */
package com.calririx.torrenthunter.model.tracker.providers

import com.beust.klaxon.Klaxon
import com.calririx.torrenthunter.model.torrent.BasicTorrentInfo
import com.calririx.torrenthunter.model.torrent.DataSize
import com.calririx.torrenthunter.model.torrent.DataUnit
import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.QueryResult
import com.calririx.torrenthunter.model.tracker.SortingOption
import com.calririx.torrenthunter.model.tracker.providers.interfaces.TorrentTracker
import com.calririx.torrenthunter.model.tracker.request.TorrentTrackerRequestInfo
import com.calririx.torrenthunter.model.tracker.response.MirrorResponseStatus
import com.calririx.torrenthunter.model.tracker.response.MirrorResponseStatusType
import java.io.StringReader
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

object RarbgTorrentTracker : TorrentTracker() {
	override val name = "Rarbg"
	override val alias = "Zip bag"
	override val mirrors = listOf("https://torrentapi.org")
	override val requestInterval = 2
	override var lastQueryTimestamp: Long = 0L

	/**
	 * The random suffix is chosen once per process and sent with both token and search requests.
	 */
	private val appId = "${name}_${Random().nextLong()}"
	private val klaxon: Klaxon by lazy {
		Klaxon()
	}
	/**
	 * Each entry holds only the leftover results of one search, and it is removed as soon as it is
	 * read.
	 */
	private val cache: MutableMap<QueryInfo, List<BasicTorrentInfo>> by lazy {
		mutableMapOf<QueryInfo, List<BasicTorrentInfo>>()
	}

	override fun query(torrentTrackerRequestInfo: TorrentTrackerRequestInfo): QueryResult {
		val queryInfo = torrentTrackerRequestInfo.queryInfo

		// Handle continuation requests
		if (queryInfo.continuePrevious && cache.containsKey(queryInfo)) {
			// Because the entry is removed here, a second continuation with the same QueryInfo
			// finds nothing and sends a fresh search.
			val results = cache[queryInfo]!!
			cache.remove(queryInfo)
			return QueryResult(queryInfo, results)
		}

		// Make sure we have a valid token
		if (!::token.isInitialized || token.isExpired()) {
			// If no mirror reports SUCCESS, the statuses are returned with no results.
			val mirrorResponseStatuses = renewToken(torrentTrackerRequestInfo.useProxyServer)
			if (mirrorResponseStatuses.none { it.statusType == MirrorResponseStatusType.SUCCESS }) {
				return QueryResult(queryInfo, mirrorResponseStatuses)
			}
		}

		// Execute query
		val sort = when (queryInfo.sortingOption) {
			// Only the submission-date options ask the server for "last". Every other option, size
			// included, arrives sorted by seeders and may be re-sorted below.
			SortingOption.SUBMISSION_DATE, SortingOption.SUBMISSION_DATE_DESC ->
				"last"
			else ->
				"seeders"
		}

		// The query string is URL-encoded. resultLimit is 50 and
		// returnedResultLimit is 25, so one request can fill two pages: the first 25 are returned
		// now and the rest are cached for the continuation request.
		val apiRequest = "${apiPageName}?mode=search&search_string=${URLEncoder.encode(queryInfo.query, "UTF-8")}&sort=${sort}" +
						 "&format=json_extended&category=0&ranked=0&limit=$resultLimit&app_id=${appId}" +
						 "&token=${token.value}"
		val response = getJsonResponse(apiRequest, torrentTrackerRequestInfo.useProxyServer)
		// The timestamp is set whether or not the response carried usable JSON.
		lastQueryTimestamp = Date().time

		// Return if no json was returned
		if (response.json == null) {
			return QueryResult(torrentTrackerRequestInfo.queryInfo, response.mirrorResponseStatuses)
		}

		// Try to parse json
		val parsedJsonResponse = try {
			// Errors thrown while building RarbgTorrentModel, such as an unparseable date, also
			// end up in this catch and return only the statuses.
			klaxon.parse<SuccessfullRarbgResponseModel>(response.json)!!
		} catch (ex: Exception) {
			// Failed to parse json
			return QueryResult(torrentTrackerRequestInfo.queryInfo, response.mirrorResponseStatuses)
		}

		// Map results
		val results = mapRawResults(parsedJsonResponse.torrents)

		// Sort results
		val sortedResults = if (queryInfo.sortingOption.isAscending()) {
			// Ascending options are sorted here. SIZE_DESC is re-sorted because the server sorted
			// by seeders. Other descending options keep the server order.
			getSortedResults(results, queryInfo.sortingOption)
		} else if (queryInfo.sortingOption == SortingOption.SIZE_DESC) {
			results.sortedByDescending(BasicTorrentInfo::size)
		} else {
			results
		}

		// Handle pagination
		var hasMoreResults = false
		var queryResults = sortedResults
		// With 37 results, the first 25 are returned, takeLast(12) caches the remaining 12 and the
		// last argument becomes false.
		if (sortedResults.size > returnedResultLimit) {
			hasMoreResults = true
			queryResults = sortedResults.take(returnedResultLimit)
			cache[queryInfo] = sortedResults.takeLast(sortedResults.size - returnedResultLimit)
		}


		return QueryResult(torrentTrackerRequestInfo.queryInfo, queryResults, response.mirrorResponseStatuses, !hasMoreResults)
	}

	/**
	 * Only reached for ascending options; any other option throws.
	 */
	private fun getSortedResults(results: List<BasicTorrentInfo>, sortingOption: SortingOption): List<BasicTorrentInfo> {
		return when (sortingOption) {
			SortingOption.SEEDS ->
				results.sortedBy(BasicTorrentInfo::seeders)
			SortingOption.SIZE ->
				results.sortedBy(BasicTorrentInfo::size)
			SortingOption.SUBMISSION_DATE ->
				results.sortedBy(BasicTorrentInfo::submissionDate)
			else ->
				throw IllegalStateException("Programming error. Let the tracker do descending sorting")
		}
	}

	/**
	 * query checks isInitialized before reading this, since no token exists until the first
	 * renewal.
	 */
	private lateinit var token: RarbgTokenModel

	private fun renewToken(useProxyServer: Boolean): List<MirrorResponseStatus> {
		val token = getJsonResponse("$apiPageName?get_token=get_token&app_id=$appId", useProxyServer)
		// When no JSON arrives, the previous token value is kept.
		token.json?.let { json ->
			this.token = klaxon.parse<RarbgTokenModel>(json)!!
		}
		return token.mirrorResponseStatuses
	}

	private fun mapRawResults(torrents: List<RarbgTorrentModel>) =
			torrents.map {
				BasicTorrentInfo(it.torrentName, it.size, it.submissionDate, it.seeders,
								 it.leechers, it.url, it.magnet)
			}

	class RarbgTorrentModel(val torrentName: String, val seeders: Int, val leechers: Int,
							val rawSize: Long, val rawSubmissionDate: String, val magnet: String,
							val url: String) {
		/**
		 * rawSize is taken as bytes and scaled with withMaximizedUnit.
		 */
		val size = DataSize(DataUnit.B, rawSize.toDouble()).withMaximizedUnit()
		private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).apply {
			timeZone = TimeZone.getTimeZone("GMT+0")
		}
		/**
		 * This must stay below dateFormatter, because property initializers run top to bottom and
		 * the formatter would not yet be set.
		 */
		val submissionDate = parseDate(rawSubmissionDate)

		private fun parseDate(rawUploadDate: String) =
				dateFormatter.parse(rawUploadDate)!!
	}

	class RarbgTokenModel(val value: String) {
		private val generationDate = Date()
		// Token is treated as expired after 10 minutes
		private val validity = 10.0

		fun isExpired(): Boolean {
			// Elapsed time is cut to whole seconds first: 630000 ms gives 630 s, that is 10.5
			// minutes, which counts as expired.
			val expirationPeriod = ((Date().time - generationDate.time) / 1000).toDouble()
			return expirationPeriod / 60 >= validity
		}
	}

	/**
	 * Klaxon fills this from the reply's torrents array.
	 */
	class SuccessfullRarbgResponseModel(val torrents: List<RarbgTorrentModel>)

	/**
	 * resultLimit is sent to the API, while returnedResultLimit sets the page size.
	 */
	private const val resultLimit = 50
	private const val returnedResultLimit = 25
	private const val apiPageName = "pubapi_v2.php"
}
