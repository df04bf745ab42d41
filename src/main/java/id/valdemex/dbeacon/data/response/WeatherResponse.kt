/*
 * Groups weather entries, Main readings, visibility, Wind and a name.
 */
package id.valdemex.dbeacon.data.response

data class WeatherResponse(
    var weather: List<Weather>,
    var main: Main,
    var visibility: Int,
    var wind: Wind,
    var name: String
)
