/*
 * A supplier that returns TorrentTrackerManager.instance on every call and never creates a manager
 * itself.
 */
package com.calririx.torrenthunter.activities

import com.calririx.torrenthunter.model.tracker.TorrentTrackerManager

object TorrentSearchActivityTorrentTrackerManager : () -> TorrentTrackerManager {
    override fun invoke(): TorrentTrackerManager = TorrentTrackerManager.instance
}
