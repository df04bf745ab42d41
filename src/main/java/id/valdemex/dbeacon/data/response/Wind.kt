package id.valdemex.dbeacon.data.response

/**
 * Without SerializedName, the property names must match the JSON keys of the wind object.
 */
data class Wind(
    var speed: Double,
    var deg: Int
)
