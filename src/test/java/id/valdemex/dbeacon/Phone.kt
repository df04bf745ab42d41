package id.valdemex.dbeacon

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
import java.time.Duration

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
