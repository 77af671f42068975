/*
 * Holds a data size as a Double in a DataUnit, where neighbouring units differ by a factor of
 * 1000. fromString parses text such as "1,234.5 MB" and then moves the result to the largest unit
 * that keeps the value at least 1. compareTo converts both sides to bytes first, so sizes given in
 * different units still order correctly.
 */
package com.calririx.torrenthunter.model.torrent

import java.io.Serializable
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.pow

class DataSize(val unit: DataUnit, val size: Double) : Comparable<DataSize>, Serializable {

    override fun compareTo(other: DataSize): Int {
        // Both sides go through inBytes, so 1 KB and 1000 B compare as equal.
        val thisBytes = inBytes()
        val otherBytes = other.inBytes()

        return thisBytes.size.compareTo(otherBytes.size)
    }

    private val trailingZeroRegex by lazy {
        // Strips trailing zeros, and a point left bare, from the %.3f output: 1.500 becomes 1.5
        // and 10.000 becomes 10.
        Regex("\\.?0+$")
    }

    override fun toString(): String {
        val normalizedSize = String.format(Locale.US, "%.3f", size)
            .replace(trailingZeroRegex, "")

        return "$normalizedSize $unit"
    }

    fun withMaximizedUnit(): DataSize {
        var currentSize = this.size
        var currentUnit = this.unit

        DataUnit.values()
            .filter { it > this.unit }
            .forEach {
                // Each larger unit divides by 1000 again. Once the quotient falls below 1, later
                // units give even smaller quotients, so none of them are taken: 1500000 KB becomes
                // 1500 MB, then 1.5 GB, and stays in GB.
                val convertedSize = currentSize / 1000
                if (convertedSize >= 1) {
                    currentSize = convertedSize
                    currentUnit = it
                } else {
                    return@forEach
                }
            }

        return DataSize(currentUnit, currentSize)
    }

    fun inBytes(): DataSize {
        val bytesSize =
            if (unit == DataUnit.B) {
                clone()
            } else {
                // The exponent is the unit's position in DataUnit. MB has two units before it, so
                // 2 MB becomes 2 * 1000^2 = 2000000 B.
                val unitFactor = DataUnit.values().takeWhile { it < unit }.count()
                val bytes = size * 1000.0.pow(unitFactor)
                DataSize(DataUnit.B, bytes)
            }

        return bytesSize
    }

    fun clone(): DataSize {
        return DataSize(this.unit, this.size)
    }

    companion object {
        private val spacePattern by lazy {
            Pattern.compile("\\s")
        }

        fun fromString(size: String): DataSize {
            val trimmedSize = size.trim()
            val uppercasedSize = trimmedSize.toUpperCase()
            // Input must be a number, a single whitespace character, then a DataUnit name in any
            // case, such as " 2.5 gb ". Otherwise the indexing or valueOf throws.
            val splitSize = uppercasedSize.split(spacePattern)

            val sizeStr = splitSize[0]
            val unit = splitSize[1]
            val firstCommaIndex = sizeStr.indexOf(",")
            val firstPeriodIndex = sizeStr.indexOf(".")
            // The separator appearing first is treated as a thousands separator and dropped, and
            // the other one as the decimal separator; a lone comma is the decimal separator too.
            val normalizedSizeStr = when {
                firstCommaIndex == -1 -> sizeStr
                firstPeriodIndex == -1 -> sizeStr.replace(",", ".")
                firstCommaIndex < firstPeriodIndex -> sizeStr.replace(",", "")
                else -> sizeStr.replace(".", "").replace(",", ".")
            }

            // For example, "1.234,5 kb" normalizes to 1234.5 KB, which then becomes 1.2345 MB.
            return DataSize(DataUnit.valueOf(unit), normalizedSizeStr.toDouble())
                .withMaximizedUnit()
        }
    }
}
