package com.calririx.torrenthunter.model.tracker

import java.io.Serializable

/**
 * Stores information about a query.
 */
class QueryInfo(
        query: String,
        val sortingOption: SortingOption,
        val continuePrevious: Boolean = false
) : Serializable {

    /**
     * Lowercased once here so that equality, hashing and the query URL all ignore letter case.
     */
    val query: String = query.toLowerCase()

    // continuePrevious is left out so that a continued query matches the one it continues
    override fun equals(other: Any?): Boolean =
            other is QueryInfo && query == other.query && sortingOption == other.sortingOption

    /**
     * Uses the same fields as equals, so equal queries land in the same hash bucket.
     */
    override fun hashCode(): Int = query.hashCode() * 31 + sortingOption.hashCode()
}
