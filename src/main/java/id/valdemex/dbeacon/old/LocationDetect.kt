package id.valdemex.dbeacon.old

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

import androidx.appcompat.app.AlertDialog

/**
 * Built before the activity's onCreate, so the constructor only keeps the context; the system
 * services are looked up when check runs.
 */
class LocationDetect(private val context: Context) {

    /**
     * True when the GPS or the network location provider is on. Otherwise shows a dialog that
     * offers the location settings and returns false.
     */
    fun check(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) {
            return true
        }
        AlertDialog.Builder(context)
            .setTitle("Lokasi Tidak Aktif")
            .setMessage("Aktifkan lokasi (GPS) agar rambu suara dan peta dapat bekerja.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton("Batal", null)
            .show()
        return false
    }
}
