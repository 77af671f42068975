/*
 * Room type converter that stores a Date as its epoch-millisecond Long and rebuilds the Date when
 * reading.
 */
package com.calririx.torrenthunter.dal.entities.converters

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {

    @TypeConverter
    fun fromTimestamp(timestamp: Long): Date {
        return Date(timestamp)
    }

    @TypeConverter
    fun toTimestamp(date: Date): Long {
        return date.time
    }
}
