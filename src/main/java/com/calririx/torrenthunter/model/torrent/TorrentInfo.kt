/*
 * Torrent listing tagged with the tracker it came from, whose identity rests only on its magnet
 * link.
 */
package com.calririx.torrenthunter.model.torrent

import java.util.Date

class TorrentInfo(
    name: String,
    size: DataSize,
    submissionDate: Date,
    seeders: Int,
    leechers: Int?,
    url: String,
    magnet: String,
    val trackerIdentifier: String
) : BasicTorrentInfo(name, size, submissionDate, seeders, leechers, url, magnet) {

    /**
     * Results with the same magnet are equal even when the tracker, name or URL differ, so
     * hash-based sets keep only one of them.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is TorrentInfo) {
            this.magnet == other.magnet
        } else {
            false
        }
    }

    /**
     * Hashes the magnet alone so that it stays consistent with equals.
     */
    override fun hashCode(): Int = magnet.hashCode()

    companion object {
        // Copies all seven basic fields and adds the tracker identifier.
        fun fromBasic(basicTorrentInfo: BasicTorrentInfo, trackerIdentifier: String): TorrentInfo {
            return TorrentInfo(
                basicTorrentInfo.name, basicTorrentInfo.size, basicTorrentInfo.submissionDate,
                basicTorrentInfo.seeders, basicTorrentInfo.leechers, basicTorrentInfo.url,
                basicTorrentInfo.magnet, trackerIdentifier
            )
        }
    }
}
