package com.calririx.torrenthunter.activities.util

/**
 * Characters outside this class are reported by getInvalidQueryChars.
 */
private val validQueryCharRegex by lazy { Regex("[\\w\\s.'\\-:+]") }

/**
 * Collects the characters of [query] that don't match the valid query character regex.
 *
 * @return Sorted set of the invalid characters
 */
fun getInvalidQueryChars(query: String): Set<Char> =
        StringBuilder().also { sb ->
            query.forEach { chr ->
                if(!validQueryCharRegex.matches(chr.toString()))
                    // Every invalid character is collected, and the sorted set then drops repeats,
                    // so "a##" yields just '#'.
                    sb.append(chr)
            }
        }.toString().toSortedSet()

/**
 * Removes apostrophes, replaces `-`, `:` and `+` with spaces and collapses repeated whitespace into a single space.
 *
 * @return Sanitized query
 */
fun sanitizeQuery(query: String) =
        query.replace(Regex("'"), "")
             .replace(Regex("[-:+]"), " ")
             .replace(Regex("\\s{2,}"), " ")
