/*
 * Builds two Retrofit clients for the ApiProvider interface. One points at the OpenWeatherMap host
 * and uses Retrofit's default HTTP client. The other uses a base URL from string resources and
 * goes through an OkHttp client with a 5 MiB disk cache in the app's cache directory. Both weather
 * methods call only the first client.
 */
package id.valdemex.dbeacon.old

import android.content.Context
import android.location.Location
import android.util.Log

import id.valdemex.dbeacon.R
import id.valdemex.dbeacon.data.ApiProvider
import id.valdemex.dbeacon.data.response.WeatherResponse

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiService(context: Context) {
    val cacheSize: Long = 5 * 1024 * 1024 // 5MiB

    val cache: Cache = Cache(context.cacheDir, cacheSize)
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cache(cache)
        .addInterceptor { chain ->
            val request: Request = chain.request()
            // Forwards the request unchanged and returns the response as is.
            val response: Response = chain.proceed(request)

            return@addInterceptor response
        }.build()

    private val provider = Retrofit.Builder()
        .baseUrl("https://api.openweathermap.org/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiProvider::class.java)

    val dbeacon = Retrofit.Builder()
        .baseUrl(context.getString(R.string.api_base_url))
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiProvider::class.java)

    suspend fun getWeather(location: Location): String? {
        val response = provider.getCurrentWeather(location.latitude.toString(),location.longitude.toString(),"YOUR_OPENWEATHERMAP_API_KEY","metric")
        Log.i("RESPONSE",response.toString())
        // Takes the main condition of the first entry in the weather list and returns null when
        // the list is empty.
        return if (response.weather.isNotEmpty()){
            response.weather[0].main
        } else {
            null
        }
    }

    suspend fun getWeatherAll(location: Location): WeatherResponse {
        return provider.getCurrentWeather(location.latitude.toString(),location.longitude.toString(),"YOUR_OPENWEATHERMAP_API_KEY","metric")
    }
}
