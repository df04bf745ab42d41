/*
 * onCreate configures osmdroid, reads the whole beacon table synchronously on the main thread and
 * adds one marker overlay per row. onResume and onPause pass the activity lifecycle on to the
 * MapView.
 */
package id.valdemex.dbeacon.presentation

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import id.valdemex.dbeacon.R
import id.valdemex.dbeacon.data.AppDatabase

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Shows every stored beacon as a pin on the osmdroid map, titled with the beacon's name.
 */
class MapActivity : AppCompatActivity() {
    private lateinit var map: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid asks tile servers with this user agent.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_map)

        map = findViewById(R.id.osmmap)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.controller.setZoom(15.0)

        val beacons = AppDatabase.getDatabase(applicationContext).beacon().all()
        for (beacon in beacons) {
            val marker = Marker(map)
            marker.position = GeoPoint(beacon.latitude, beacon.longitude)
            marker.title = beacon.name
            marker.icon = ContextCompat.getDrawable(this, R.drawable.pin)
            // The bottom-centre anchor puts the tip of the pin on the coordinate, not the middle
            // of the drawable.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            map.overlays.add(marker)
        }
        // With no beacons, the map keeps its default centre at zoom 15. Otherwise it centres on
        // the first row in query order.
        if (beacons.isNotEmpty()) {
            map.controller.setCenter(GeoPoint(beacons[0].latitude, beacons[0].longitude))
        }
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }
}
