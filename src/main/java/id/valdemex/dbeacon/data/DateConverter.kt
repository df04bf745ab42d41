/*
 * Lets Room keep Date fields as epoch milliseconds in a Long column, and null stays null.
 */
package id.valdemex.dbeacon.data

import androidx.room.TypeConverter

import java.util.Date

class DateConverter {
    @TypeConverter
    fun toDate(dateLong: Long?): Date? {
        return if (dateLong == null) null else Date(dateLong)
    }

    @TypeConverter
    fun fromDate(date: Date?): Long? {
        return date?.time
    }
}
