package id.valdemex.dbeacon.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

/**
 * deleted_at is the only optional field; it defaults to null when omitted.
 */
@Entity(tableName = "beacon_owner")
data class BeaconOwner (
    @PrimaryKey
    var id: Int,
    var name: String,
    var uuid: String,
    var deleted_at: Date? = null
)
