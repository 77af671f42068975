/*
 * Outcomes a mirror request can have; only SUCCESS makes a tracker response count as successful.
 */
package com.calririx.torrenthunter.model.tracker.response

enum class MirrorResponseStatusType {
    SUCCESS,
    TIMEOUT,
    SERVER_REJECTION,
    CONNECTION_ERROR
}
