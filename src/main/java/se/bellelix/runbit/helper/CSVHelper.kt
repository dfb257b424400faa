/*
 * Builds one-line comma-separated records for a run log, each starting with a one-letter record
 * type and then a timestamp. The timestamp is seconds since the epoch of the given date (or of now
 * when the date is null) plus timerValue. With a fixed date and a rising timer value, the
 * timestamps therefore rise. Fields are joined as they are, with no quoting.
 */
package se.bellelix.runbit.helper

import java.util.Date
import se.bellelix.runbit.model.RunLocation
import se.bellelix.runbit.model.RunObject

object CSVHelper {

    // Seconds since the epoch of the given date (or now), plus the timer value
    private fun formatTimestamp(timestamp: Date?, timerValue: Long): String {
        // Integer division drops the milliseconds. For example, a date of 1,700,000,000,500 ms
        // with a timerValue of 30 gives "1700000030".
        return if (timestamp == null) {
            (Date().time / 1000L + timerValue).toString()
        } else {
            (timestamp.time / 1000L + timerValue).toString()
        }
    }

    fun formatObjectRecord(timestamp: Date?, timerValue: Long, runObject: RunObject): String {
        // Any type outside the five listed keeps the default "N", the same code as "none".
        var typeCode = "N"
        when (runObject.type) {
            "star" -> typeCode = "S"
            "path" -> typeCode = "P"
            "none" -> typeCode = "N"
            "monster" -> typeCode = "M"
            "animal" -> typeCode = "A"
        }

        // For example, a "star" object gives "A,<ts>,<lat>,<lng>,<id>,<icon>,S".
        return "A" + "," +
                formatTimestamp(timestamp, timerValue) + "," +
                runObject.lat + "," +
                runObject.lng + "," +
                runObject.id + "," +
                runObject.icon + "," +
                typeCode
    }

    fun formatFixRecord(timestamp: Date?, timerValue: Long, latitude: Double, longitude: Double, radius: Int, color: String): String {
        return "F" + "," +
                formatTimestamp(timestamp, timerValue) + "," +
                latitude + "," +
                longitude + "," +
                radius + "," +
                color
    }

    fun formatElapsedTimeRecord(timestamp: Date?, timerValue: Long): String {
        // timerValue is used twice: it is added into the timestamp and also written as the last
        // field.
        return "G" + "," +
                formatTimestamp(timestamp, timerValue) + "," +
                timerValue
    }

    fun formatTimerRecord(timestamp: Date?, timerValue: Long, countdown: Long): String {
        // The countdown goes last, while timerValue only shifts the timestamp.
        return "T" + "," +
                formatTimestamp(timestamp, timerValue) + "," +
                countdown
    }

    fun formatLocationRecord(timestamp: Date?, timerValue: Long, location: RunLocation): String {
        // The last field is always the constant "0".
        return "L" + "," +
                formatTimestamp(timestamp, timerValue) + "," +
                location.lat + "," +
                location.lng + "," +
                "0"
    }

    fun formatFixOnlyRecord(timestamp: Date?, timerValue: Long): String {
        // This shares the letter "F" with formatFixRecord but has only two fields, so a reader can
        // tell the two apart only by their field count.
        return "F" + "," +
                formatTimestamp(timestamp, timerValue)
    }

    fun formatCollectedRecord(timestamp: Date?, timerValue: Long, collected: Int): String {
        return "O" + "," +
                formatTimestamp(timestamp, timerValue) + "," +
                collected
    }

    fun formatRemoveRecord(timestamp: Date?, timerValue: Long, id: String): String {
        return "R" + "," +
                formatTimestamp(timestamp, timerValue) + "," +
                id
    }

    fun formatUpdateRecord(timestamp: Date?, timerValue: Long, runObject: RunObject): String {
        return "U" + "," +
                formatTimestamp(timestamp, timerValue) + "," +
                runObject.lat + "," +
                runObject.lng + "," +
                runObject.id
    }
}
