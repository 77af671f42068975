/*
 * Stand-in for the three trackers' servers, which can't be reached here: torrentapi.org (Rarbg's
 * JSON API), 1337x.to (HTML list and detail pages) and www.magnetdl.com (HTML table). It serves
 * them on 127.0.0.1 (HTTPS on 443, HTTP on 80) from its own catalogue, catalogue.tsv beside this
 * file: it matches the query words, sorts as the request asks, pages, and renders each tracker's
 * format the way the app's tracker classes parse it. The JVM reaches it through the host-name file
 * `hosts` beside this file (-Djdk.net.hosts.file) and trusts its key through -Djavax.net.ssl.trustStore
 * (made at build time under target/standin/).
 */
package trackers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object TrackerStandIn {

    const val RARBG = "torrentapi.org"
    const val LEETX = "1337x.to"
    const val MAGNETDL = "www.magnetdl.com"

    class Torrent(
        val trackers: String, val name: String, val size: Long, val submitted: Date,
        val seeders: Int, val leechers: Int, val infoHash: String
    ) {
        val magnet get() = "magnet:?xt=urn:btih:$infoHash&dn=${URLEncoder.encode(name, "UTF-8")}"
        val slug get() = name.lowercase().replace(Regex("[^a-z0-9]+"), "-")
    }

    val catalogue: List<Torrent> by lazy {
        val dateFormat = utcFormat("yyyy-MM-dd HH:mm:ss")
        File("stubs/trackers/catalogue.tsv").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line ->
                val f = line.split("\t")
                Torrent(f[0], f[1], f[2].toLong(), dateFormat.parse(f[3]), f[4].toInt(), f[5].toInt(), f[6])
            }
    }

    /** Hosts that answer every request with 503, as an unreachable tracker would. */
    val refusedHosts: MutableSet<String> = mutableSetOf()

    private val tokens = mutableSetOf<String>()
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(sslContext())
            createContext("/") { serve(it) }
            executor = pool
            start()
        }
        HttpServer.create(InetSocketAddress("127.0.0.1", 80), 50).apply {
            createContext("/") { serve(it) }
            executor = pool
            start()
        }
        started = true
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    private fun serve(exchange: HttpExchange) {
        // All three sites answer on the same loopback ports and are told apart only by the `Host`
        // header, unlike the real, separate servers. Any other host gets 404, and any exception
        // while building a page gets 400.
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(":")
        val (status, type, body) = try {
            when {
                host in refusedHosts -> Triple(503, "text/plain", "Service unavailable")
                host == RARBG -> rarbg(query(exchange.requestURI.rawQuery))
                host == LEETX -> leetx(exchange.requestURI.path)
                host == MAGNETDL -> magnetdl(exchange.requestURI.path)
                else -> Triple(404, "text/plain", "Not found")
            }
        } catch (e: Exception) {
            Triple(400, "text/plain", "Bad request: $e")
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(rawQuery: String?) = (rawQuery ?: "").split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** Torrents of one tracker whose names hold every word of the query. */
    private fun search(tracker: Char, words: String): List<Torrent> {
        val terms = words.lowercase().split(Regex("[\\s-]+")).filter { it.isNotEmpty() }
        return catalogue.filter { t ->
            tracker in t.trackers && terms.all { t.name.lowercase().contains(it) }
        }
    }

    private fun sorted(torrents: List<Torrent>, field: String, descending: Boolean): List<Torrent> {
        val ascending = when (field) {
            "size" -> torrents.sortedBy { it.size }
            "time" -> torrents.sortedBy { it.submitted }
            else -> torrents.sortedBy { it.seeders }
        }
        return if (descending) ascending.reversed() else ascending
    }

    private fun <T> page(items: List<T>, number: Int, size: Int) = items.drop((number - 1) * size).take(size)

    private fun pageCount(items: List<*>, size: Int) = maxOf(1, (items.size + size - 1) / size)

    // Rarbg: a token first, then the JSON search whose fields RarbgTorrentModel reads.
    private fun rarbg(params: Map<String, String>): Triple<Int, String, String> {
        if (params["get_token"] != null) {
            val token = UUID.randomUUID().toString().take(10)
            synchronized(tokens) { tokens.add(token) }
            return Triple(200, "application/json", """{"value":"$token"}""")
        }
        // A token here stays valid for the whole run and may be reused any number of times,
        // whereas torrentapi's tokens lapsed after a while.
        if (synchronized(tokens) { params["token"] !in tokens }) {
            return Triple(200, "application/json", """{"error":"Invalid token","error_code":4}""")
        }
        val found = search('R', params["search_string"] ?: "")
        if (found.isEmpty()) {
            return Triple(200, "application/json", """{"error":"No results found","error_code":20}""")
        }
        // Only `sort=last` changes the order here; any other value, `leechers` included, sorts by
        // seeders, and always descending. The torrentapi server also accepted sorting by leechers.
        val field = if (params["sort"] == "last") "time" else "seeders"
        val dateFormat = utcFormat("yyyy-MM-dd HH:mm:ss Z")
        // A single response holds at most `limit` rows (25 when absent), and no page number is
        // read, so nothing past them can be fetched.
        val torrents = sorted(found, field, true).take(params["limit"]?.toInt() ?: 25).joinToString(",") {
            """{"torrentName":"${it.name}","seeders":${it.seeders},"leechers":${it.leechers},""" +
                """"rawSize":${it.size},"rawSubmissionDate":"${dateFormat.format(it.submitted)}",""" +
                """"magnet":"${it.magnet}","url":"https://$RARBG/torrent/${it.infoHash}"}"""
        }
        return Triple(200, "application/json", """{"torrents":[$torrents]}""")
    }

    // 1337x: /sort-search/{query}/{field}/{order}/{page}/ lists 20 rows; /torrent/{n}/{slug}/ holds the magnet.
    private fun leetx(path: String): Triple<Int, String, String> {
        val parts = path.trim('/').split("/")
        if (parts[0] == "torrent") {
            val torrent = catalogue[parts[1].toInt()]
            return html(
                """<h1>${torrent.name}</h1><ul class="download-links-dontblock btn-wrap-list">
                  |<li><a href="${attr(torrent.magnet)}">Magnet Download</a></li></ul>""".trimMargin()
            )
        }
        val (_, words, field, order) = parts
        val found = sorted(search('L', words), field, order == "desc")
        val number = parts[4].toInt()
        val dateFormat = SimpleDateFormat("MMM. d'th' ''yy", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT+2")
        }
        val rows = page(found, number, 20).joinToString("\n") {
            """<tr><td class="coll-1 name"><a href="/sub/1/0/" class="icon"><i></i></a>""" +
                """<a href="/torrent/${catalogue.indexOf(it)}/${it.slug}/">${it.name}</a></td>""" +
                """<td class="coll-2 seeds">${it.seeders}</td><td class="coll-3 leeches">${it.leechers}</td>""" +
                """<td class="coll-date">${dateFormat.format(it.submitted)}</td>""" +
                """<td class="coll-4 size">${humanSize(it.size)}<span class="seeds">${it.seeders}</span></td></tr>"""
        }
        val last = pageCount(found, 20)
        val pagination = if (last > 1) {
            """<div class="pagination"><ul><li class="last"><a href="/sort-search/$words/$field/$order/$last/">Last</a></li></ul></div>"""
        } else ""
        return html(
            """<table class="table-list"><thead><tr><th>name</th><th>se</th><th>le</th><th>time</th>
              |<th>size</th></tr></thead><tbody>
              |$rows
              |</tbody></table>$pagination""".trimMargin()
        )
    }

    // MagnetDL: /{first letter}/{query-with-hyphens}/{field}/{order}/{page}/ lists 40 torrents,
    // each a magnet row followed by its paired row, then a "Next Page" link while more pages exist.
    private fun magnetdl(path: String): Triple<Int, String, String> {
        val (_, words, sort, order, pageNumber) = path.trim('/').split("/")
        val field = mapOf("se" to "seeders", "size" to "size", "age" to "time")[sort]!!
        val found = sorted(search('M', words), field, order == "desc")
        val number = pageNumber.toInt()
        val rows = page(found, number, 40).joinToString("\n") {
            """<tr><td class="m"><a href="${attr(it.magnet)}" title="Direct Download"><img src="/img/m.gif"></a></td>""" +
                """<td class="n"><a href="/file/${catalogue.indexOf(it)}/${it.slug}/" title="${it.name}">${it.name}</a></td>""" +
                """<td>${age(it.submitted)}</td><td class="t1">Software</td><td>1</td>""" +
                """<td>${humanSize(it.size)}</td><td class="s">${it.seeders}</td><td class="l">${it.leechers}</td></tr>""" +
                """<tr><td colspan="8" class="d">${it.name}</td></tr>"""
        }
        val next = if (number < pageCount(found, 40)) {
            """<a href="/${words.first()}/$words/$sort/$order/${number + 1}/">Next Page &gt;</a>"""
        } else ""
        return html(
            """<table class="download"><thead><tr><th>magnet</th><th>name</th><th>age</th><th>type</th>
              |<th>files</th><th>size</th><th>se</th><th>le</th></tr></thead><tbody>
              |$rows
              |</tbody></table><p id="pages"><a href="/${words.first()}/$words/$sort/$order/1/">1</a>$next</p>""".trimMargin()
        )
    }

    private fun html(body: String) = Triple(200, "text/html", "<html><body>$body</body></html>")

    private fun attr(value: String) = value.replace("&", "&amp;")

    private fun utcFormat(pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun humanSize(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unit = 0
        while (size >= 1000 && unit < units.lastIndex) {
            size /= 1000
            unit++
        }
        return String.format(Locale.US, "%.2f %s", size, units[unit])
    }

    private fun age(submitted: Date): String {
        val hours = (Date().time - submitted.time) / 3_600_000
        val (count, unit) = when {
            hours < 24 -> hours to "hour"
            hours < 24 * 30 -> hours / 24 to "day"
            else -> hours / (24 * 30) to "month"
        }
        return "$count $unit" + if (count == 1L) "" else "s"
    }
}
