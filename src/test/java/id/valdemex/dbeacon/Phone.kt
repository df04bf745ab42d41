package id.valdemex.dbeacon

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.squareup.picasso.PicassoProvider
import id.valdemex.dbeacon.data.AppDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID

/**
 * The phone's part that Robolectric leaves out: the manifest's providers and WorkManager's start
 * (through work-testing, as Robolectric's scheduler leaves work waiting), and a main looper that
 * runs while the app waits on other threads.
 */
object Phone {
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        // AppDatabase keeps its instance in a static field, which outlives one test's files.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return app
    }

    /** Bluetooth is on and the app holds the location and Bluetooth permissions it asks for. */
    fun bluetoothOn(app: Application, vararg more: String) {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, *more,
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** An iBeacon advertisement: flags, then Apple's 0x02 0x15 data with uuid, major, minor, tx power. */
    fun iBeacon(uuid: String, major: Int, minor: Int, size: Int = 30): ByteBuffer =
        ByteBuffer.allocate(size)
            .put(byteArrayOf(2, 1, 6, 0x1A, 0xFF.toByte(), 0x4C, 0, 2, 0x15))
            .putLong(UUID.fromString(uuid).mostSignificantBits).putLong(UUID.fromString(uuid).leastSignificantBits)
            .putShort(major.toShort()).putShort(minor.toShort()).put((-59).toByte())

    /** The phone's Bluetooth stack hands an advertisement to every scan whose filters it passes. */
    fun advertise(result: ScanResult) {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        for (scan in shadowOf(scanner).activeScans) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** Runs the main looper until [done] gives a value, for at most [seconds]. */
    fun <T> runUntil(seconds: Long, done: () -> T?): T? {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            done()?.let { return it }
            Thread.sleep(5)
        }
        return null
    }
}
