package com.calririx.torrenthunter.dal.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.calririx.torrenthunter.dal.entities.converters.DateConverter
import com.calririx.torrenthunter.dal.entities.converters.QueryRepetitionConverter
import java.io.Serializable
import java.util.Date

@Entity(indices = [Index(value = ["rawQuery"], unique = true)],
        tableName = "queryHistoryItems")
@TypeConverters(DateConverter::class, QueryRepetitionConverter::class)
data class QueryHistoryItem(
        val rawQuery: String,
        var dateLastPerformed: Date,
        var lastResultCount: Int? = null,
        var isRepeatable: Boolean = false,
        var repetitionType: QueryRepetitionType? = null,
        var repetitionInterval: Int? = null,
        var lastNewestResultSubmissionTimestamp: Long? = null,
        var lastResultMagnet: String? = null,
        var timesRepeated: Int = 0
) : Serializable {
        /**
         * A value of 0 means the item is not stored yet, and Room generates the id on insert.
         */
        @PrimaryKey(autoGenerate = true)
        var id = 0

        /**
         * Copies every mutable field but leaves rawQuery and id alone, so the target keeps its own
         * row identity.
         */
        fun clonePropertiesOf(queryHistoryItem: QueryHistoryItem) {
                dateLastPerformed = queryHistoryItem.dateLastPerformed
                lastResultCount = queryHistoryItem.lastResultCount
                isRepeatable = queryHistoryItem.isRepeatable
                repetitionType = queryHistoryItem.repetitionType
                repetitionInterval = queryHistoryItem.repetitionInterval
                lastNewestResultSubmissionTimestamp = queryHistoryItem.lastNewestResultSubmissionTimestamp
                lastResultMagnet = queryHistoryItem.lastResultMagnet
                timesRepeated = queryHistoryItem.timesRepeated
        }

        /**
         * Clears only the result and repeat counters; the date and the repetition settings stay as
         * they are.
         */
        fun resetResultData() {
                timesRepeated = 0
                lastResultCount = null
                lastResultMagnet = null
                lastNewestResultSubmissionTimestamp = null
        }

        enum class QueryRepetitionType(val code: Int) {
                UNTIL_SUCCESSFUL(0),
                INDEFINITE(1);

                companion object {
                        /**
                         * single throws when no constant has the code, for example from(2).
                         */
                        fun from(code: Int) = values().single { it.code == code }
                }
        }
}
