/*
 * Serializable torrent listing data; the class is open so that TorrentInfo can extend it, and
 * leechers may be null.
 */
package com.calririx.torrenthunter.model.torrent

import java.io.Serializable
import java.util.Date

open class BasicTorrentInfo(
    val name: String,
    val size: DataSize,
    val submissionDate: Date,
    val seeders: Int,
    val leechers: Int?,
    val url: String,
    val magnet: String
) : Serializable
