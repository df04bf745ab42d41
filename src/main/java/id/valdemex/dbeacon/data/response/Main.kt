/*
 * Holds a temperature and a humidity reading, both as doubles.
 */
package id.valdemex.dbeacon.data.response

data class Main(
    var temp: Double,
    var humidity: Double
)
