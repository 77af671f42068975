/*
 * Same shape as the HTML response, but carries a nullable raw JSON string instead of a parsed
 * page.
 */
package com.calririx.torrenthunter.model.tracker.response

class JsonTorrentTrackerResponse(
    val json: String?,
    mirrorResponseStatuses: List<MirrorResponseStatus>
) : TorrentTrackerResponse(mirrorResponseStatuses)
