/*
 * Declaration order sets the unit ranking and the power-of-1000 exponent that DataSize uses.
 */
package com.calririx.torrenthunter.model.torrent

enum class DataUnit {
    B,
    KB,
    MB,
    GB,
    TB
}
