/*
 * Records one mirror request outcome: the mirror URL, its request date and its status type.
 */
package com.calririx.torrenthunter.model.tracker.response

import java.util.Date

class MirrorResponseStatus(
    val mirrorUrl: String,
    val requestDate: Date,
    val statusType: MirrorResponseStatusType
)
