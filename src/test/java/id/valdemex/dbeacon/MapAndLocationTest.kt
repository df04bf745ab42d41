/*
 * Robolectric tests for the map card on the main screen and the location check in front of it.
 * Setup seeds two beacons, which MapActivity is expected to show as Marker overlays in insertion
 * order. One helper disables both location providers through the shadow LocationManager, to drive
 * LocationDetect's false branch and its settings dialog.
 */
package id.valdemex.dbeacon

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.old.LocationDetect
import id.valdemex.dbeacon.presentation.BeaconActivity
import id.valdemex.dbeacon.presentation.MapActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The map of stored beacons, behind the location check. */
@RunWith(RobolectricTestRunner::class)
class MapAndLocationTest {
    /**
     * The Application from Phone.start, used for the database and system services.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = Phone.start()
        runBlocking {
            // Insertion order here is the marker order the first test expects.
            AppDatabase.getDatabase(app).beacon().insert(listOf(
                Beacon(1, "Simpang Empat Tugu", 1, "", 1, -7.782889, 110.367083),
                Beacon(2, "Jalan Malioboro", 2, "", 2, -7.792641, 110.365758),
            ))
        }
    }

    /**
     * Both GPS and network are switched off, since either one alone would count as location being
     * on.
     */
    private fun locationOff() {
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    }

    @Test
    fun mapCardOpensTheMapWithAPinPerStoredBeacon() {
        val main = Robolectric.buildActivity(BeaconActivity::class.java).setup().get()
        // With providers on by default, the card opens the map.
        main.findViewById<CardView>(R.id.btn_map_card).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MapActivity::class.java.name, intent.component?.className)

        // Built from the started intent, so any extras the card adds reach the map.
        val map = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        // The MapView has other overlays too, so only Marker instances are kept.
        val markers = map.findViewById<MapView>(R.id.osmmap).overlays.filterIsInstance<Marker>()
        assertEquals(listOf("Simpang Empat Tugu", "Jalan Malioboro"), markers.map { it.title })
        // The second marker is Jalan Malioboro at -7.792641.
        assertEquals(-7.792641, markers[1].position.latitude, 1e-9)
    }

    @Test
    fun withLocationOffTheCheckOffersTheSettingsAndTheMapStaysClosed() {
        locationOff()
        val main = Robolectric.buildActivity(BeaconActivity::class.java).setup().get()
        // check() returns false and shows an AlertDialog offering the location settings.
        assertFalse(LocationDetect(main).check())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)

        main.findViewById<CardView>(R.id.btn_map_card).performClick()
        // generateSequence drains every started activity until null, and none of them may be
        // MapActivity.
        assertEquals(emptyList<String>(), generateSequence { shadowOf(main).nextStartedActivity }
            .map { it.component?.className }.filter { it == MapActivity::class.java.name }.toList())
    }

    @Test
    fun withALocationProviderOnTheCheckPasses() {
        val main = Robolectric.buildActivity(BeaconActivity::class.java).setup().get()
        // With the providers left as they are, the check passes.
        assertTrue(LocationDetect(main).check())
    }
}
