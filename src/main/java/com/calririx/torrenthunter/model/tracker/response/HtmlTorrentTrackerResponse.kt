/*
 * Wraps a jsoup HTML Document, which may be null, together with the per-mirror statuses passed up
 * to the base response.
 */
package com.calririx.torrenthunter.model.tracker.response

import org.jsoup.nodes.Document

class HtmlTorrentTrackerResponse(
    val page: Document?,
    mirrorResponseStatuses: List<MirrorResponseStatus>
) : TorrentTrackerResponse(mirrorResponseStatuses)
