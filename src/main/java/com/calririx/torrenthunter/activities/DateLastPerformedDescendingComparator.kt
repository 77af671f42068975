package com.calririx.torrenthunter.activities

import com.calririx.torrenthunter.dal.entities.QueryHistoryItem

// Orders query history items by date last performed, most recent first.
class DateLastPerformedDescendingComparator<T> : Comparator<T> {

    /**
     * The arguments are swapped so newer dates sort first. Items with a null date sort last. Both
     * arguments must be QueryHistoryItem, or the cast throws.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
                (b as QueryHistoryItem).dateLastPerformed,
                (a as QueryHistoryItem).dateLastPerformed)
    }

}
