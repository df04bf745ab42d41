/*
 * Robolectric tests for FormActivity, where a logged-in user submits a GPS fix for the stored
 * beacon and the change is uploaded. Setup grants location permissions and seeds beacon 2 before
 * any activity is built. The GPS fix is delivered by reading the activity's private
 * locationCallback through reflection and calling it directly. Server-side results are polled with
 * Phone.runUntil, because the upload finishes after the activity has already closed. The other
 * tests cover submitting with no fix, with no stored beacon, a permission granted late, and a
 * missing token.
 */
package id.valdemex.dbeacon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.widget.Button
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.presentation.FormActivity
import id.valdemex.dbeacon.presentation.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Staff fix a beacon's position from a GPS fix, and the server gets it. */
@RunWith(RobolectricTestRunner::class)
class FormActivityTest {
    /**
     * Gives each test its own server state for the upload to change.
     */
    @get:Rule
    val api = ApiStub()
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = Phone.start()
        // Granted before the activity is built, so it can start location updates in onCreate
        // without asking.
        shadowOf(context as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        runBlocking {
            // Beacon 2 is the row whose new position the submit test expects to see on the server.
            AppDatabase.getDatabase(context).beacon().insert(listOf(Beacon(2, "Jalan Malioboro", 2, "", 2, -7.792641, 110.365758)))
        }
    }

    /**
     * A token in the "auth" preferences is all the activity checks here; without one it redirects
     * to login, as the last test shows.
     */
    private fun loggedIn() = context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token", "t").commit()

    /** The phone's play services hand the fix to the activity's own callback. */
    private fun giveFix(activity: FormActivity, lat: Double, lon: Double) {
        // The field name must match the activity's private field; if it is renamed there, this
        // throws NoSuchFieldException instead of testing anything.
        val callback = FormActivity::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(activity) as LocationCallback
        // A single Location from the "gps" provider, delivered the same way play services would.
        callback.onLocationResult(LocationResult.create(listOf(Location("gps").apply { latitude = lat; longitude = lon })))
    }

    @Test
    fun submittedPositionReachesTheServer() {
        loggedIn()
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        // A fix near the stored position of -7.792641, 110.365758.
        giveFix(activity, -7.7930, 110.3660)
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        // The activity closes right after submit, so the upload is checked by polling afterwards.
        assertTrue(activity.isFinishing)
        // Returns null until beacon 2's latitude on the server equals the submitted -7.7930, so
        // the wait continues; first() throws if id 2 is missing.
        val moved = Phone.runUntil(20) {
            val beacons = api.state().getJSONArray("beacons")
            (0 until beacons.length()).map { beacons.getJSONObject(it) }
                .first { it.getInt("id") == 2 }.takeIf { it.getDouble("latitude") == -7.7930 }
        }
        // A null here means the server never got the new latitude within 20 seconds.
        assertEquals(110.3660, moved!!.getDouble("longitude"), 1e-9)
        val beacons = AppDatabase.getDatabase(context).beacon()
        // The local row's is_updated flag is expected to drop back to 0 once the upload is done;
        // takeIf keeps waiting while it is anything else.
        assertEquals(0, Phone.runUntil(20) { beacons.findById(2)!!.is_updated.takeIf { it == 0 } })
    }

    @Test
    fun submitBeforeAFixAsksToWait() {
        loggedIn()
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        // No fix has been given, so the activity has no position to send.
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals("Getting GPS data, please wait...", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun submitWithNoStoredBeaconSavesNothingAndStays() {
        loggedIn()
        // Room refuses clearAllTables on the main thread, which is the Robolectric test thread, so
        // this runs on Dispatchers.IO.
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(context).clearAllTables() }
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        giveFix(activity, -7.7930, 110.3660)
        activity.findViewById<Button>(R.id.btnSubmit).performClick()
        // With no beacon to update, the submit does nothing and the screen stays open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun locationGrantedFromTheDialogStartsTheUpdates() {
        loggedIn()
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Denied before creation, so the activity asks for permission instead of starting updates.
        shadowOf(context as android.app.Application).denyPermissions(*location)
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        // fusedLocation stays null until location updates start.
        val updates = FormActivity::class.java.getDeclaredField("fusedLocation").apply { isAccessible = true }
        assertNull(updates.get(activity))
        shadowOf(context as android.app.Application).grantPermissions(*location)
        // The result is passed in by hand; the shadow grant just above makes later permission
        // checks pass too.
        activity.onRequestPermissionsResult(642, location, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertNotNull(updates.get(activity))
    }

    @Test
    fun withoutATokenItSendsTheUserToLogin() {
        val activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        // With no token, the activity redirects to login and closes itself.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
