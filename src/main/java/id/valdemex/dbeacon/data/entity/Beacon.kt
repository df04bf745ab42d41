/*
 * Room row for a beacon. Its id is given by the caller rather than generated, and is_updated holds
 * 0 or 1 for BeaconDao.
 */
package id.valdemex.dbeacon.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

@Entity(tableName = "beacon")
data class Beacon(
    @PrimaryKey
    var id: Int,
    var name: String,
    var minor: Int,
    @ColumnInfo(index = true)
    var data: String,
    var type_id: Int,
    var latitude: Double,
    var longitude: Double,
    var deleted_at: Date? = null,
    var is_updated: Int = 0,
)
