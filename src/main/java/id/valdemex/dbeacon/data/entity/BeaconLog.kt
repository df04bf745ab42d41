/*
 * Room row for one beacon reading. An id of 0 makes Room generate the key, and every other column
 * may be null.
 */
package id.valdemex.dbeacon.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "beacon_log")
data class BeaconLog(
    @PrimaryKey(autoGenerate = true) val id: Int,
    @ColumnInfo val timestamp: Long?,
    @ColumnInfo val uuid: String?,
    @ColumnInfo val mayor: Int?,
    @ColumnInfo val minor: Int?,
    @ColumnInfo val battery_level: Long?,
    @ColumnInfo val hwid: String?,
)
