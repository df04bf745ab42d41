/*
 * Callbacks for entering a zone with a text and for leaving it.
 */
package id.valdemex.dbeacon.old

interface BeaconListener {
    fun enterZone(text: String)
    fun exitZone()
}
