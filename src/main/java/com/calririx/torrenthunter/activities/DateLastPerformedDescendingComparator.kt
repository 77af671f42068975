package com.calririx.torrenthunter.activities

import com.calririx.torrenthunter.dal.entities.QueryHistoryItem

// Orders query history items by date last performed, most recent first.
class DateLastPerformedDescendingComparator : Comparator<QueryHistoryItem> {

    /**
     * The arguments are swapped so newer dates sort first.
     */
    override fun compare(a: QueryHistoryItem, b: QueryHistoryItem): Int {
        return compareValues(
                b.dateLastPerformed,
                a.dateLastPerformed)
    }

}
