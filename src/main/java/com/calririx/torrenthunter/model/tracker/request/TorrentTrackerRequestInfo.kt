/*
 * Carries a tracker query together with a flag for using a proxy server.
 */
package com.calririx.torrenthunter.model.tracker.request

import com.calririx.torrenthunter.model.tracker.QueryInfo

class TorrentTrackerRequestInfo(
    val queryInfo: QueryInfo,
    val useProxyServer: Boolean
)
