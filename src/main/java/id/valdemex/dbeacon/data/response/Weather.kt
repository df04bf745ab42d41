/*
 * Holds one weather entry's numeric id, main label and icon string.
 */
package id.valdemex.dbeacon.data.response

data class Weather(
    var id: Int,
    var main: String,
    var icon: String
)
