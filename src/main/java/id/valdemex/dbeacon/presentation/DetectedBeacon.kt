/*
 * Immutable value pairing a scanned beacon's identifiers with its signal, distance and saved flag.
 */
package id.valdemex.dbeacon.presentation

data class DetectedBeacon(
    val name: String?,
    val macAddress: String,
    val uuid: String,
    val major: Int,
    val minor: Int,
    val rssi: Int,
    val isSaved: Boolean,
    val distance: Double,
)
