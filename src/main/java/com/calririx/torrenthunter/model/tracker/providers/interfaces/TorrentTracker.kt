/*
 * Base class for tracker providers that fetches one query path from a tracker's mirrors in list
 * order and returns either a parsed Jsoup HTML document or a raw JSON string, together with a log
 * of how each mirror responded. Subclasses supply name, alias and mirrors and implement query,
 * which can call getHtmlResponse or getJsonResponse with the part of the URL that follows the
 * mirror base. Each attempt sends a randomly picked referrer and user agent, optionally through a
 * fixed HTTP proxy. It then records one time-stamped MirrorResponseStatus before deciding whether
 * to try the next mirror.
 */
package com.calririx.torrenthunter.model.tracker.providers.interfaces

import android.util.Log

import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.QueryResult
import com.calririx.torrenthunter.model.tracker.request.TorrentTrackerRequestInfo
import com.calririx.torrenthunter.model.tracker.response.HtmlTorrentTrackerResponse
import com.calririx.torrenthunter.model.tracker.response.JsonTorrentTrackerResponse
import com.calririx.torrenthunter.model.tracker.response.MirrorResponseStatus
import com.calririx.torrenthunter.model.tracker.response.MirrorResponseStatusType

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

abstract class TorrentTracker {

    /**
     * Because this getter names TorrentTracker itself, log lines carry the base class name
     * whatever subclass is running.
     */
    private val tag get() = TorrentTracker::class.qualifiedName

    abstract val name: String

    abstract val alias: String

    /**
     * Defaults to zero; subclasses override it with their own value.
     */
    open val requestInterval: Int = 0

    abstract val mirrors: List<String>

    private val proxyServerAddress = "203.0.113.10"

    private val proxyServerPort = 3458

    /**
     * Milliseconds; Jsoup receives it as an Int connect-and-read timeout, while OkHttp uses it
     * only as the read timeout.
     */
    private val connectionTimeout = 10000L

    private val dummyReferrers = arrayOf(
        "https://www.google.com",
        "https://bing.com",
        "https://duckduckgo.com",
        "https://yandex.com"
    )

    private val dummyUserAgents = arrayOf(
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:64.0) Gecko/20100101 Firefox/65.0",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.81 Safari/537.36",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36 Edge/18.17763"
    )

    /**
     * Created on first use and shared by both random pickers of this instance.
     */
    private val random: Random by lazy { Random() }

    /**
     * Only the read timeout is set here, so connect and write timeouts keep OkHttp's defaults.
     */
    private val httpClient: OkHttpClient by lazy {
        val okHttpClientBuilder = OkHttpClient.Builder()
        okHttpClientBuilder.readTimeout(connectionTimeout, TimeUnit.MILLISECONDS)
        okHttpClientBuilder.build()
    }

    private val httpClientWithProxy: OkHttpClient by lazy {
        // newBuilder starts from httpClient's settings, so the proxied client inherits the same
        // read timeout and adds only the HTTP proxy.
        val okHttpClientBuilder = httpClient.newBuilder()
        okHttpClientBuilder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyServerAddress, proxyServerPort)))
        okHttpClientBuilder.build()
    }

    open var lastQueryTimestamp: Long = 0

    abstract fun query(torrentTrackerRequestInfo: TorrentTrackerRequestInfo): QueryResult

    /**
     * Accepts every query unless a subclass overrides it to filter.
     */
    open fun canAccept(queryInfo: QueryInfo): Boolean {
        return true
    }

    /**
     * Jsoup throws HttpStatusException for error statuses and IOException for network failures;
     * neither is caught here, and both reach getHtmlResponse's handlers.
     */
    private fun get(url: String, useProxyServer: Boolean): Document {
        val jsoupConnection = Jsoup.connect(url)
        if (useProxyServer) {
            jsoupConnection.proxy(proxyServerAddress, proxyServerPort)
        }
        jsoupConnection.followRedirects(true)
        jsoupConnection.referrer(getRandomReferer())
        jsoupConnection.userAgent(getRandomUserAgent())
        jsoupConnection.timeout(connectionTimeout.toInt())

        val document = jsoupConnection.get()
        Log.i(tag, "Made GET request for $url")
        return document
    }

    fun getHtmlResponse(queryUrlPart: String, useProxyServer: Boolean, retryOnMirrors: Boolean = true): HtmlTorrentTrackerResponse {
        val mirrorResponseStatuses = mutableListOf<MirrorResponseStatus>()
        // With an empty mirrors list the loop body never runs, and the result is a null document
        // with an empty status list.
        for ((index, mirror) in mirrors.withIndex()) {
            val url = "$mirror/$queryUrlPart"
            var document: Document? = null
            var responseStatusType = MirrorResponseStatusType.SUCCESS
            try {
                document = get(url, useProxyServer)
            } catch (exception: HttpStatusException) {
                // A 404 leaves the document null, so the loop still moves on to the next mirror,
                // or stops, as for any other failure.
                if (exception.statusCode == 404) {
                    // A missing page keeps the mirror status as a success.
                } else {
                    responseStatusType = MirrorResponseStatusType.SERVER_REJECTION
                    Log.e(tag, "Got an unsuccessful response when requesting $url")
                }
            } catch (exception: SocketTimeoutException) {
                Log.w(tag, "The socket connection timed out when requesting $url")
                responseStatusType = MirrorResponseStatusType.TIMEOUT
            } catch (exception: IOException) {
                Log.e(tag, "An i/o exception was thrown when requesting $url", exception)
                responseStatusType = MirrorResponseStatusType.CONNECTION_ERROR
            }
            mirrorResponseStatuses.add(MirrorResponseStatus(mirror, Date(), responseStatusType))
            // Example with three mirrors where the first times out and the second answers:
            // statuses become TIMEOUT then SUCCESS, and the method returns after two attempts.
            // With retryOnMirrors false, only the first mirror is ever tried.
            if (document != null) {
                return HtmlTorrentTrackerResponse(document, mirrorResponseStatuses)
            } else if (index != mirrors.lastIndex && retryOnMirrors) {
                Log.d(tag, "Trying another mirror")
            } else {
                break
            }
        }

        return HtmlTorrentTrackerResponse(null, mirrorResponseStatuses)
    }

    fun getJsonResponse(queryUrlPart: String, useProxyServer: Boolean, retryOnMirrors: Boolean = true): JsonTorrentTrackerResponse {
        val responseStatuses = mutableListOf<MirrorResponseStatus>()
        // The local name shadows the property so the rest of the loop uses whichever client was
        // chosen.
        val httpClient = if (useProxyServer) httpClientWithProxy else httpClient
        for ((index, mirror) in mirrors.withIndex()) {
            var responseStatusType = MirrorResponseStatusType.SUCCESS
            val url = "$mirror/$queryUrlPart"
            val request = Request.Builder()
                .header("User-Agent", getRandomUserAgent())
                .header("Referer", getRandomReferer())
                .url(url)
                .build()
            // This var is assigned inside the use lambda, which stops Kotlin from smart-casting it
            // later; that is why it needs the non-null assertion when returned.
            var responseContent: String? = null
            try {
                // use closes the response when the block ends, including after an unsuccessful
                // status.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        responseStatusType = MirrorResponseStatusType.SERVER_REJECTION
                        Log.e(tag, "Got an unsuccessful response when requesting $url")
                    } else {
                        responseContent = response.body!!.string()
                    }
                }
            } catch (exception: SocketTimeoutException) {
                Log.w(tag, "The socket connection timed out when requesting $url")
                responseStatusType = MirrorResponseStatusType.TIMEOUT
            } catch (exception: IOException) {
                Log.e(tag, "An i/o exception was thrown when requesting $url", exception)
                responseStatusType = MirrorResponseStatusType.CONNECTION_ERROR
            }
            responseStatuses.add(MirrorResponseStatus(mirror, Date(), responseStatusType))
            if (responseContent != null) {
                return JsonTorrentTrackerResponse(responseContent!!, responseStatuses)
            } else if (index != mirrors.lastIndex && retryOnMirrors) {
                Log.d(tag, "Trying another mirror")
            } else {
                break
            }
        }

        return JsonTorrentTrackerResponse(null, responseStatuses)
    }

    private fun getRandomReferer(): String {
        // nextInt(size) gives an index from 0 to size minus one; with four referrers that is 0 to
        // 3, each equally likely.
        return dummyReferrers[random.nextInt(dummyReferrers.size)]
    }

    private fun getRandomUserAgent(): String {
        return dummyUserAgents[random.nextInt(dummyUserAgents.size)]
    }
}
