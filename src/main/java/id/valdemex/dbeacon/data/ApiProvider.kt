/*
 * Declares the Retrofit HTTP calls, each a suspend function run inside a coroutine. Relative paths
 * resolve against the base URL given when the client is built. Calls that return a parsed body
 * throw on a non-2xx status, while login and both uploads return the raw Response, so callers read
 * the status code themselves.
 */
package id.valdemex.dbeacon.data

import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.data.entity.BeaconLog
import id.valdemex.dbeacon.data.response.NewsDetailResponse
import id.valdemex.dbeacon.data.response.NewsResponse
import id.valdemex.dbeacon.data.response.UpdateDataResponse
import id.valdemex.dbeacon.data.response.WeatherResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiProvider {

    /**
     * The absolute URL replaces the base URL, so this call goes to the weather service no matter
     * how the client is configured.
     */
    @GET("https://api.openweathermap.org/data/2.5/weather")
    suspend fun getCurrentWeather(
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("appid") appid: String,
        @Query("units") units: String,
    ): WeatherResponse

    @GET("find-beacon")
    suspend fun findBeacon(
        @Query("uuid") uuid: String,
        @Query("mayor") mayor: Int,
        @Query("minor") minor: Int
    ): Beacon?

    /**
     * The data archive that DownloadWorker saves as files/data.zip, read as it arrives.
     */
    @Streaming
    @GET("download-data")
    suspend fun downloadData(): ResponseBody

    @GET("update-data")
    suspend fun getUpdateData(
        @Query("last_update") lastUpdate: String,
    ): UpdateDataResponse

    /**
     * Retrofit leaves a null query value out of the URL, so omitting category sends only page and
     * per_page=20.
     */
    @GET("external-articles")
    suspend fun getNews(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("category") category: String? = null
    ): NewsResponse

    @GET("external-articles/{slug}")
    suspend fun getNewsDetail(
        @Path("slug") slug: String,
    ): NewsDetailResponse

    @POST("login")
    suspend fun login(
        @Body credentials: Map<String, String>
    ): Response<ResponseBody>


    @POST("log")
    suspend fun uploadLog(
        @Body logs: List<BeaconLog>
    ): Response<ResponseBody>

    @POST("update-location")
    suspend fun updateLocation(
        @Body data: List<Beacon>
    ): Response<ResponseBody>
}
