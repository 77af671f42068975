/*
 * Base class for tracker responses; it derives overall success from the mirror statuses given at
 * construction.
 */
package com.calririx.torrenthunter.model.tracker.response

abstract class TorrentTrackerResponse(
    val mirrorResponseStatuses: List<MirrorResponseStatus>
) {
    /**
     * True when at least one mirror reports SUCCESS, so [TIMEOUT, SUCCESS] gives true and an empty
     * list gives false; it is computed once, at construction.
     */
    val isSuccessful: Boolean =
        mirrorResponseStatuses.any { it.statusType == MirrorResponseStatusType.SUCCESS }
}
