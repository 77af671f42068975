/*
 * Pins model rules that need no Android screen. It covers which characters a query may not contain
 * and how a query is cleaned, and how DataSize parses either decimal-separator style and prints in
 * 1000-based units. It also covers which fields QueryInfo equality and hashing take into account.
 */
package com.calririx.torrenthunter

import com.calririx.torrenthunter.activities.util.getInvalidQueryChars
import com.calririx.torrenthunter.activities.util.sanitizeQuery
import com.calririx.torrenthunter.model.torrent.DataSize
import com.calririx.torrenthunter.model.torrent.DataUnit
import com.calririx.torrenthunter.model.tracker.QueryInfo
import com.calririx.torrenthunter.model.tracker.SortingOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {

    @Test
    fun queryValidationAndSanitising() {
        // The result is a set, so the repeated '#' shows up once, and letters are never reported.
        assertEquals(setOf('#', '%', '&'), getInvalidQueryChars("a%b#&c##"))
        assertEquals(setOf('(', ')', '*', ',', '/'), getInvalidQueryChars("a (b) * c, d/e"))
        // Dots, underscores, apostrophes, hyphens, colons and plus signs are accepted here, even
        // though sanitizeQuery later removes or spaces them.
        assertTrue(getInvalidQueryChars("Ubuntu 22.04 x86_64 it's-new:+").isEmpty())
        // Traced: "it's" loses its apostrophe, '-', ':' and '+' each become a space, and the
        // double space before x collapses to one.
        assertEquals("its foo bar baz qux x", sanitizeQuery("it's foo-bar:baz+qux  x"))
    }

    @Test
    fun dataSizeParsingFormattingAndOrder() {
        // Both "1,234.5" and "1.234,5" read as 1234.5 MB, which is 1.2345 GB in 1000-based units
        // and prints as 1.235 GB; the unit is matched regardless of case.
        assertEquals("1.235 GB", DataSize.fromString("1,234.5 MB").toString())
        assertEquals("1.235 GB", DataSize.fromString("1.234,5 mb").toString())
        // A lone comma is taken as the decimal mark, and surrounding spaces are trimmed.
        assertEquals("2.5 GB", DataSize.fromString(" 2,5 GB ").toString())
        // Below 1000 the value stays in its own unit rather than being scaled.
        assertEquals("999 KB", DataSize.fromString("999 KB").toString())
        // Units step by 1000, so 1 GB equals 1000 MB and 1 KB outranks 999 B.
        assertEquals(0, DataSize(DataUnit.GB, 1.0).compareTo(DataSize(DataUnit.MB, 1000.0)))
        assertTrue(DataSize(DataUnit.KB, 1.0) > DataSize(DataUnit.B, 999.0))
        // The delta of 0.0 demands exactly 1.5 × 1,000,000 bytes.
        assertEquals(1_500_000.0, DataSize(DataUnit.MB, 1.5).inBytes().size, 0.0)
    }

    @Test
    fun queryInfoEqualityIgnoresCaseAndContinuation() {
        // The same text in another case, with continuePrevious set, still counts as the same
        // query, and the hash codes agree, so hashed collections treat the two as one key.
        val first = QueryInfo("Ubuntu", SortingOption.SEEDS_DESC)
        val continued = QueryInfo("ubuntu", SortingOption.SEEDS_DESC, continuePrevious = true)
        assertEquals(first, continued)
        assertEquals(first.hashCode(), continued.hashCode())
        // The sorting option does take part in equality.
        assertNotEquals(first, QueryInfo("ubuntu", SortingOption.SIZE))
        assertTrue(SortingOption.SIZE.isAscending() && SortingOption.SIZE_DESC.isDescending())
    }
}
