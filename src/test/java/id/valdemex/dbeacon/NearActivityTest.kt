/*
 * Robolectric tests for NearActivity's BLE scan list. Setup turns Bluetooth on with permissions
 * granted, seeds an owner whose UUID matches the adverts, plus a type and beacon 2, then builds
 * the activity and keeps its controller for lifecycle steps. advertise builds an iBeacon record
 * with extra service data, hands it to every active shadow scan through Phone.advertise, and idles
 * the main looper so list updates show. Rows are built straight from the ListView's adapter, so no
 * layout pass is needed.
 */
package id.valdemex.dbeacon

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.data.entity.BeaconOwner
import id.valdemex.dbeacon.data.entity.BeaconType
import id.valdemex.dbeacon.presentation.FormActivity
import id.valdemex.dbeacon.presentation.NearActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.nio.ByteBuffer

/** The nearby-beacons screen and its BLE scan. */
@RunWith(RobolectricTestRunner::class)
class NearActivityTest {
    private lateinit var app: Application
    private lateinit var controller: ActivityController<NearActivity>
    private lateinit var activity: NearActivity
    /**
     * Every advert uses this UUID, which belongs to owner 1 below.
     */
    private val owner1 = "fda50693-a4e2-4fb1-afcf-c6eb07647825"

    @Before
    fun setUp() {
        app = Phone.start()
        // Done before the activity is built, so its permission and adapter checks pass on
        // creation.
        Phone.bluetoothOn(app)
        runBlocking {
            val db = AppDatabase.getDatabase(app)
            db.beaconOwner().insert(listOf(BeaconOwner(1, "Dishub", owner1)))
            db.beaconType().insert(listOf(BeaconType(2, "Larangan", 2, "Dilarang", 1)))
            // An advert with major 2, minor 2 is expected to show this stored beacon's name and
            // the saved mark.
            db.beacon().insert(listOf(Beacon(2, "Jalan Malioboro", 2, "", 2, -7.79, 110.36)))
        }
        // The controller is kept so the lifecycle test can pause, stop and destroy the same
        // activity.
        controller = Robolectric.buildActivity(NearActivity::class.java).setup()
        activity = controller.get()
    }

    private fun scanButton() = activity.findViewById<MaterialButton>(R.id.btnStartScan)
    private fun list() = activity.findViewById<ListView>(R.id.listView)

    /** An iBeacon record: uuid at bytes 9-24, tx power at 29, then service data with major and minor at 13-16. */
    private fun advertise(major: Int, minor: Int, address: String, name: String, rssi: Int) {
        // A 17-byte array with major at bytes 13-14 and minor at 15-16; bytes 0-12 stay zero.
        val serviceData = ByteBuffer.allocate(17).position(13).putShort(major.toShort()).putShort(minor.toShort()).array()
        // Phone.iBeacon fills 30 bytes (9 header, 16 uuid, 2 major, 2 minor, 1 tx); adding 4 + 17
        // service-data bytes makes exactly 51. The length byte 20 covers the type byte, the two
        // UUID bytes and the 17 data bytes.
        val bytes = Phone.iBeacon(owner1, major, minor, 51)
            .put(byteArrayOf(20, 0x16, 0xAA.toByte(), 0xFE.toByte())).put(serviceData).array()
        // The MAC address keys the device, so a repeat advert from it reaches the same list row.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        // Only scans whose filters match, or scans without filters, get the result.
        Phone.advertise(ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0))
        // Runs what the scan callback posted to the main thread, so the adapter is up to date.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A new row view from the adapter, for reading its text without layout.
     */
    private fun row(position: Int): View = list().adapter.getView(position, null, list())

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun scanListsBeaconsUpdatesThemAndOpensTheFormOnTap() {
        // The first click starts scanning.
        scanButton().performClick()
        assertEquals("Mencari rambu di sekitar...!", activity.findViewById<TextView>(R.id.txtStatus).text.toString())
        advertise(2, 2, "AA:BB:CC:DD:EE:02", "iB-02", -65)
        advertise(1, 7, "AA:BB:CC:DD:EE:07", "iB-07", -80)
        // One row per address: the stored beacon and an unknown one.
        assertEquals(2, list().adapter.count)

        val saved = row(0)
        assertEquals("Jalan Malioboro", text(saved, R.id.txtName))
        assertEquals("AA:BB:CC:DD:EE:02", text(saved, R.id.txtMac))
        assertEquals("UUID: $owner1", text(saved, R.id.txtUuid))
        assertEquals("Major: 2, Minor: 2", text(saved, R.id.txtMajorMinor))
        // The distance estimate after "±" varies, so only the prefix is checked.
        assertTrue(text(saved, R.id.txtRssi).startsWith("-65 dBm (±"))
        assertEquals(View.VISIBLE, saved.findViewById<ImageView>(R.id.imgSaved).visibility)
        assertEquals("iB-07", text(row(1), R.id.txtName))
        // Major 1, minor 7 matches no stored beacon, so the row shows the device name without the
        // saved mark.
        assertEquals(View.GONE, row(1).findViewById<ImageView>(R.id.imgSaved).visibility)

        // A repeat from the same address updates its row instead of adding one.
        advertise(2, 2, "AA:BB:CC:DD:EE:02", "iB-02", -50)
        assertEquals(2, list().adapter.count)
        assertTrue(text(row(0), R.id.txtRssi).startsWith("-50 dBm"))

        // A second click stops the scan.
        scanButton().performClick()
        assertEquals("Pencarian selesai.", activity.findViewById<TextView>(R.id.txtStatus).text.toString())
        assertEquals(View.VISIBLE, list().visibility)

        // Tapping a row opens FormActivity.
        shadowOf(list()).performItemClick(0)
        assertEquals(FormActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun stoppingWithNothingFoundShowsTheEmptyState() {
        scanButton().performClick()
        // Start then stop with no adverts in between.
        scanButton().performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyState).visibility)
        assertEquals(View.GONE, list().visibility)
    }

    @Test
    fun leavingTheScreenWhileScanningStopsTheScan() {
        scanButton().performClick()
        // The shadow scanner lists the scans that are still registered.
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        assertEquals(1, scanner.activeScans.size)
        controller.pause().stop().destroy()
        // Destroying the activity must unregister its scan, or callbacks would reach a dead
        // activity.
        assertTrue(scanner.activeScans.isEmpty())
    }
}
