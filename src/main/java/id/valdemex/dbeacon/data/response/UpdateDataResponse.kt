/*
 * Bundles beacon types, owners, beacons and a timestamp string; all fields default to empty,
 * giving a no-argument constructor.
 */
package id.valdemex.dbeacon.data.response

import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.data.entity.BeaconOwner
import id.valdemex.dbeacon.data.entity.BeaconType

data class UpdateDataResponse(
    var types: List<BeaconType> = emptyList(),
    var owners: List<BeaconOwner> = emptyList(),
    var beacons: List<Beacon> = emptyList(),
    var timestamp: String = ""
)
