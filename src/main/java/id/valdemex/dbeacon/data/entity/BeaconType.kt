/*
 * Room entity for the beacon_type table, with caller-set id and owner_id held as a plain Int
 * column.
 */
package id.valdemex.dbeacon.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

@Entity(tableName = "beacon_type")
data class BeaconType (
    @PrimaryKey
    var id: Int,
    var name: String,
    var mayor: Int,
    var data: String,
    var owner_id: Int,
    var deleted_at: Date? = null
)
