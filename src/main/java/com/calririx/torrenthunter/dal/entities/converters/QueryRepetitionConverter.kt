/*
 * Room type converter that stores a QueryRepetitionType as its Int code and restores it through
 * from. A null value or column passes through as null in both directions, so from is never called
 * with null.
 */
package com.calririx.torrenthunter.dal.entities.converters

import androidx.room.TypeConverter
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem

class QueryRepetitionConverter {

    @TypeConverter
    fun fromQueryRepetitionType(queryRepetitionType: QueryHistoryItem.QueryRepetitionType?): Int? {
        return queryRepetitionType?.code
    }

    @TypeConverter
    fun toQueryRepetitionType(code: Int?): QueryHistoryItem.QueryRepetitionType? {
        return code?.let {
            QueryHistoryItem.QueryRepetitionType.from(code)
        }
    }
}
