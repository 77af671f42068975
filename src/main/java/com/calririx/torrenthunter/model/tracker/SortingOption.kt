/*
 * Lists the sort orders a query can request; the three plain values ascend and their _DESC twins
 * descend.
 */
package com.calririx.torrenthunter.model.tracker

import java.io.Serializable

enum class SortingOption : Serializable {
    SUBMISSION_DATE,
    SUBMISSION_DATE_DESC,
    SIZE,
    SIZE_DESC,
    SEEDS,
    SEEDS_DESC;

    fun isAscending() = when (this) {
        SUBMISSION_DATE, SIZE, SEEDS -> true
        else -> false
    }

    fun isDescending() = !isAscending()
}
