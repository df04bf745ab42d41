package id.valdemex.dbeacon

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks Bluetooth and location permissions on launch, asks for any that are missing, turns the
 * adapter on if it is off, then calls scanLeDevice.
 */
class MainActivity : AppCompatActivity() {
    private var scanning: Boolean = false
    /**
     * Resolved when the activity is constructed, before onCreate. getDefaultAdapter returns null
     * on devices without Bluetooth, and the scanner is null while Bluetooth is off, so it is
     * looked up at each use.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val bluetoothLeScanner get() = bluetoothAdapter?.bluetoothLeScanner
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the delayed task runs
     * on the main thread.
     */
    private val handler: Handler = Handler()
    /**
     * Length of the scan window in milliseconds: 10000 ms is 10 seconds.
     */
    private val SCAN_PERIOD: Long = 10000

    /**
     * Stops scanning on the first result delivered, so at most one advertisement is handled per
     * scan.
     */
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            stopScan()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // API 31 introduced the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions, so only
        // this path checks and requests them.
        if (Build.VERSION.SDK_INT >= 31) {
            scanAndroidS()
        } else {
            scan()
        }
    }

    /**
     * Same flow as scan(), plus the two permissions added in API 31.
     */
    fun scanAndroidS() {
        val bluetoothPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
        val bluetoothAdminPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
        val coarseLocationPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fineLocationPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val bluetoothConnectPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
        val bluetoothScanPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)

        // If any permission aren't granted yet, request all permission in array
        // If permission is already granted, then pass

        val perms = arrayOf<String>(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // Requests the whole array if any single check fails. 642 is the request code echoed back
        // in the permission result.
        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED || bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED || coarseLocationPermission != PackageManager.PERMISSION_GRANTED || fineLocationPermission != PackageManager.PERMISSION_GRANTED || bluetoothConnectPermission != PackageManager.PERMISSION_GRANTED || bluetoothScanPermission != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions returns immediately; the adapter and scan steps below wait for
            // the user's answer in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, perms, 642)
            return
        } else {
            Log.d("DISCOVERING-PERMISSIONS", "Permissions Granted")
        }
        // enable() only starts turning the adapter on and returns before it is ready.
        if (bluetoothAdapter?.isEnabled == false) {
            bluetoothAdapter.enable()
        }

        scanLeDevice()
    }

    /**
     * Path for versions before API 31: checks the legacy Bluetooth permissions and both location
     * permissions.
     */
    fun scan() {
        val bluetoothPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
        val bluetoothAdminPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
        val coarseLocationPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fineLocationPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)

        // If any permission aren't granted yet, request all permission in array
        // If permission is already granted, then pass

        val perms = arrayOf<String>(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED || bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED || coarseLocationPermission != PackageManager.PERMISSION_GRANTED || fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, perms, 642)
        } else {
            Log.d("DISCOVERING-PERMISSIONS", "Permissions Granted")
        }
        if (bluetoothAdapter?.isEnabled == false) {
            bluetoothAdapter.enable()
        }

        scanLeDevice()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the API 31 path waits for the answer; with everything granted it runs again.
        if (requestCode == 642 && Build.VERSION.SDK_INT >= 31 && grantResults.isNotEmpty()
            && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            scanAndroidS()
        }
    }

    /**
     * BLUETOOTH_SCAN is needed to touch the scanner from API 31; earlier versions have no such
     * permission.
     */
    private fun mayScan() = Build.VERSION.SDK_INT < 31 || ActivityCompat.checkSelfPermission(
        this,
        Manifest.permission.BLUETOOTH_SCAN
    ) == PackageManager.PERMISSION_GRANTED

    private fun startScan() {
        if (mayScan()) bluetoothLeScanner?.startScan(leScanCallback)
    }

    private fun stopScan() {
        // Returns without touching the scanner unless mayScan allows it.
        if (!mayScan())
            return else bluetoothLeScanner?.stopScan(leScanCallback)
    }

    /**
     * Works as a toggle. The first call starts a scan and arms a SCAN_PERIOD timer that stops it,
     * and a second call during the period stops it at once. The timer stays posted either way.
     */
    private fun scanLeDevice() {
        if (!scanning) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed({
                scanning = false
                stopScan()
            }, SCAN_PERIOD)
            // Set after posting, so the flag stays true until the delayed task resets it.
            scanning = true
            startScan()
        } else {
            scanning = false
            stopScan()
        }
    }

}
