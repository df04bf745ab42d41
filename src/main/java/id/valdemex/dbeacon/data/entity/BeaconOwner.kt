package id.valdemex.dbeacon.data.entity

import java.util.Date

/**
 * deleted_at is the only optional field; it defaults to null when omitted.
 */
data class BeaconOwner (
    var id: Int,
    var name: String,
    var uuid: String,
    var deleted_at: Date? = null
)
