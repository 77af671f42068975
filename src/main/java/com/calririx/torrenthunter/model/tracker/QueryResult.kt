/*
 * Holds one tracker's answer to a query: torrents, per-mirror statuses and a last-page flag; the
 * second constructor gives an empty result when no page came back.
 */
package com.calririx.torrenthunter.model.tracker

import com.calririx.torrenthunter.model.torrent.BasicTorrentInfo
import com.calririx.torrenthunter.model.tracker.response.MirrorResponseStatus

class QueryResult(
        val queryInfo: QueryInfo,
        val results: List<BasicTorrentInfo>,
        val mirrorResponseStatuses: List<MirrorResponseStatus> = emptyList(),
        val isLastPage: Boolean = true) {

    constructor(queryInfo: QueryInfo, mirrorResponseStatuses: List<MirrorResponseStatus>) : this(queryInfo, emptyList(), mirrorResponseStatuses)

}
