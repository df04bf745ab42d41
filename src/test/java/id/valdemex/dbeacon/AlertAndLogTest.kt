/*
 * Each test gets its Application from Phone.start. The notify helper locks the keyguard, calls
 * BeaconDetect.startNotify with a weather string, checks that the next started activity is
 * PopUpActivity, and builds that activity from the very intent the detector sent. It returns the
 * last text TextToSpeech was given, so the tests can compare what is spoken with what the pop-up
 * shows. The other tests cover MainActivity's permission-then-Bluetooth order and how LogAdapter
 * formats a row.
 */
package id.valdemex.dbeacon

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.widget.FrameLayout
import android.widget.TextView
import id.valdemex.dbeacon.data.entity.BeaconLog
import id.valdemex.dbeacon.old.BeaconDetect
import id.valdemex.dbeacon.presentation.LogAdapter
import id.valdemex.dbeacon.presentation.PopUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** The pop-up alert, the older Bluetooth check screen and the log rows. */
@RunWith(RobolectricTestRunner::class)
class AlertAndLogTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = Phone.start()
    }

    private fun notify(weather: String): Pair<String?, PopUpActivity> {
        // The phone is locked, so the pop-up asks to dismiss the keyguard.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val tts = TextToSpeech(app) {}
        BeaconDetect(app, tts).startNotify(null, "Anda memasuki area sekolah", "Hati-hati jalan licin", weather)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PopUpActivity::class.java.name, intent.component?.className)
        // Building the pop-up from the started intent means it reads exactly the extras that
        // startNotify put there.
        return shadowOf(tts).lastSpokenText to Robolectric.buildActivity(PopUpActivity::class.java, intent).setup().get()
    }

    @Test
    fun rainAddsItsTextAndThePopUpShowsBothThenCloses() {
        val (spoken, popUp) = notify("Light Rain")
        // With rain in the weather, the second text is joined to the first with ". ". With
        // "Clouds", only the first text is spoken.
        assertEquals("Anda memasuki area sekolah. Hati-hati jalan licin", spoken)
        assertEquals(spoken, popUp.findViewById<TextView>(R.id.textView).text.toString())
        assertEquals("Light Rain", popUp.findViewById<TextView>(R.id.textView2).text.toString())
        // The lambda gives true once the pop-up is finishing and null otherwise. The test passes
        // only if runUntil returns true within its limit of 12, so the pop-up has to close by
        // itself.
        assertTrue(Phone.runUntil(12) { if (popUp.isFinishing) true else null } == true)
    }

    @Test
    fun weatherWithoutRainSpeaksTheTextAlone() {
        assertEquals("Anda memasuki area sekolah", notify("Clouds").first)
    }

    @Test
    fun mainActivityAsksForMissingPermissionsThenTurnsBluetoothOnAndScans() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Bluetooth starts off, so finding it on later shows that the code after the permission
        // grant actually ran.
        shadowOf(adapter).setEnabled(false)
        val activity = Robolectric.buildActivity(id.valdemex.dbeacon.MainActivity::class.java).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )))
        // Nothing that needs the permissions runs before the user answers.
        assertFalse(adapter.isEnabled)
        // The shadow is granted the permissions before the callback is invoked, so any permission
        // checks inside the callback already see them as granted.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(642, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(adapter.isEnabled)
        // Exactly one active LE scan shows that the scan was started once, not once per
        // permission.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
    }

    @Test
    fun logRowShowsItsTimeAndDevice() {
        val zone = TimeZone.getDefault()
        // The default time zone is pinned to UTC so the formatted timestamp does not depend on the
        // machine. It is restored in finally so that other tests keep the zone they expect.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val adapter = LogAdapter()
            adapter.list = listOf(BeaconLog(1, 1_765_000_000_123L, "uuid", 1, 2, 90, "AA:BB:CC:DD:EE:02"))
            // A FrameLayout parent lets the row inflate with layout params. The view type is 0.
            val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
            adapter.onBindViewHolder(holder, 0)
            // The trailing ".123" comes from the last three digits of the millisecond timestamp,
            // which shows that the row's format keeps milliseconds.
            assertEquals("2025-12-06 05:46:40.123", holder.itemView.findViewById<TextView>(R.id.textView5).text.toString())
            assertEquals("AA:BB:CC:DD:EE:02", holder.itemView.findViewById<TextView>(R.id.textView7).text.toString())
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
