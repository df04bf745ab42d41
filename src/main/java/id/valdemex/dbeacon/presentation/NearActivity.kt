/*
 * Scans on demand for nearby Bluetooth LE beacons and lists each one with its signal strength, an
 * estimated distance, and a name taken from the local database when a match exists. The start/stop
 * button drives everything. Starting runs permission, Bluetooth-on and location checks, which may
 * detour through a permission dialog or the enable-Bluetooth launcher, and their callbacks resume
 * at scanNearby. Each advertisement is parsed at fixed byte offsets into UUID, major, minor and
 * measured power, and entries are keyed by UUID-major-minor so repeated sightings update in place.
 * List changes from the scan callback are posted to the UI thread, and stopping restores the
 * button and may show the empty state.
 */
package id.valdemex.dbeacon.presentation

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import id.valdemex.dbeacon.R
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.databinding.ActivityNearBinding
import id.valdemex.dbeacon.old.LocationDetect

import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.UUID

import kotlin.math.pow

class NearActivity : AppCompatActivity() {

    private lateinit var database: AppDatabase
    private lateinit var binding: ActivityNearBinding
    private var beaconAdapter: NearBeaconAdapter? = null
    /**
     * Null on a device without Bluetooth, so every use goes through a null check or a safe call.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val handler = Handler(Looper.getMainLooper())

    private val scanIntervalMillis = 30000L
    /**
     * Chooses whether the button starts or stops a scan, and whether onDestroy must stop one.
     * startBleScan sets it and stopBleScanManual clears it.
     */
    private var isScanning = false

    /**
     * This same list instance is handed to the adapter in onCreate, so it must be changed in place
     * (clear, add, set); assigning a new list would leave the list view showing the old one.
     */
    var detectedBeacons: MutableList<DetectedBeacon> = mutableListOf()
    lateinit var btnStartScan: MaterialButton
    lateinit var txtStatus: TextView
    /**
     * A new callback is built on every startBleScan, and stopScan must be given the same instance
     * that started the scan.
     */
    private lateinit var scanCallback: ScanCallback

    /**
     * Registered as a property initializer so it exists before the activity starts. On RESULT_OK
     * it goes straight to scanNearby without repeating the LocationDetect check.
     */
    private val enableBtLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            scanNearby()
        } else {
            Toast.makeText(this, "Bluetooth harus diaktifkan untuk memindai rambu", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getBluetoothLeScanner(): BluetoothLeScanner? {
        return bluetoothAdapter?.bluetoothLeScanner
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNearBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        database = AppDatabase.getDatabase(this)

        beaconAdapter = NearBeaconAdapter(this, detectedBeacons)
        binding.listView.adapter = beaconAdapter

        // Every row opens the same FormActivity, and nothing about the tapped beacon is put into
        // the Intent.
        binding.listView.setOnItemClickListener { _, _, _, _ ->
            val toNext = Intent(this, FormActivity::class.java)
            startActivity(toNext)
        }

        txtStatus = binding.txtStatus
        btnStartScan = binding.btnStartScan
        
        // Toggles the scan. The permission and Bluetooth checks run only when starting, and a
        // false result means a dialog, request or toast has already been started.
        btnStartScan.setOnClickListener {
            if (isScanning) {
                stopBleScanManual()
            } else {
                if (checkPermissionsAndBluetooth()) {
                    scanNearby()
                }
            }
        }
    }

    /**
     * Returns true only when all checks pass, in order: permissions, adapter present, Bluetooth
     * on, then LocationDetect. The first failing step returns false after starting its own
     * follow-up.
     */
    private fun checkPermissionsAndBluetooth(): Boolean {
        val permissionsToRequest = mutableListOf<String>()

        // 1. Cek Permission Lokasi (Wajib untuk Scan BLE di Android)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        // 2. Cek Permission Bluetooth (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            // All missing permissions go into one dialog under request code 123, which
            // onRequestPermissionsResult handles by repeating the Bluetooth and location steps.
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), 123)
            return false // Menunggu hasil user
        }

        // 3. Cek Apakah Bluetooth Nyala
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Perangkat Anda tidak mendukung Bluetooth", Toast.LENGTH_SHORT).show()
            return false
        }

        if (!bluetoothAdapter.isEnabled) {
            turnOnBluetooth()
            return false
        }

        // 4. Cek Lokasi melalui LocationDetect
        val locationDetect = LocationDetect(this)
        if (!locationDetect.check()) {
            return false
        }

        return true
    }

    /**
     * On Android 12+ the enable request needs BLUETOOTH_CONNECT, so that permission is asked for
     * first under code 124, and granting it calls this method again.
     */
    private fun turnOnBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 124)
            return
        }
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        enableBtLauncher.launch(enableBtIntent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            123 -> { // Izin Lokasi & Bluetooth
                // The isNotEmpty guard is needed because all() on an empty array is true, and an
                // empty result comes back when the request is cancelled.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    // Setelah izin diberikan, cek lagi Bluetooth dan lokasi
                    if (bluetoothAdapter?.isEnabled == false) {
                        turnOnBluetooth()
                        return
                    }
                    val locationDetect = LocationDetect(this)
                    if (locationDetect.check()) {
                        scanNearby()
                    }
                } else {
                    Toast.makeText(this, "Izin lokasi dan Bluetooth diperlukan untuk mendeteksi rambu terdekat", Toast.LENGTH_LONG).show()
                }
            }
            124 -> { // Izin Bluetooth Connect
                // Code 124 only ever asks for one permission, so index 0 is the whole answer.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    turnOnBluetooth()
                } else {
                    Toast.makeText(this, "Izin Bluetooth Connect diperlukan", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears earlier results before checking Bluetooth, so a start that fails still leaves an
     * empty list on screen.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun scanNearby() {
        binding.emptyState.visibility = View.GONE
        binding.listView.visibility = View.VISIBLE

        detectedBeacons.clear()
        beaconAdapter?.notifyDataSetChanged()

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Toast.makeText(applicationContext, "Bluetooth is not enabled", Toast.LENGTH_SHORT).show()
            Log.e("BeaconService", "Bluetooth is not enabled")
            return
        }

        if (getBluetoothLeScanner() == null) {
            Toast.makeText(applicationContext, "Bluetooth LE scanning is not supported", Toast.LENGTH_SHORT).show()
            Log.e("BeaconService", "Bluetooth LE scanning is not supported")
            return
        }

        startBleScan()
    }

    /**
     * The button and status switch to the scanning look before the BLUETOOTH_SCAN check further
     * down. The empty filter list lets every nearby advertisement reach the callback.
     */
    @SuppressLint("MissingPermission")
    private fun startBleScan() {
        isScanning = true
        btnStartScan.setIconResource(R.drawable.ic_pause_modern)
        btnStartScan.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.holo_red_light))
        txtStatus.text = "Mencari rambu di sekitar...!"

        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val beaconDevice = result.device
                val scanRecord = result.scanRecord
                val serviceDataMap = scanRecord?.serviceData

                // Only advertisements that carry service data are parsed, and each service-data
                // entry runs the same fixed-offset parsing.
                if (scanRecord != null && serviceDataMap != null && serviceDataMap.isNotEmpty()) {
                    for (serviceUuid in serviceDataMap.keys) {
                        val serviceData = serviceDataMap[serviceUuid]

                        try {
                            // Reads a big-endian 16-bit value from bytes 13 and 14, and the masks
                            // strip Kotlin's sign extension of bytes. For example, 0x01 and 0x2C
                            // give 256 + 44 = 300, and a byte 0x9C becomes 156 rather than -100.
                            // Service data shorter than 17 bytes throws and is caught below.
                            val major = if (serviceData != null) ((serviceData[13].toInt() shl 8) and 0xFF00 or (serviceData[14].toInt() and 0xFF)) else 0
                            val minor = if (serviceData != null) ((serviceData[15].toInt() shl 8) and 0xFF00 or (serviceData[16].toInt() and 0xFF)) else 0
                            // The UUID comes from the raw scan-record bytes, not from serviceData.
                            val deviceUUID = extractUuidFromServiceData(scanRecord.bytes)

                            // The byte at index 29 is read as signed, so 0xC5 gives -59. A record
                            // shorter than 30 bytes throws and is caught below.
                            val measuredPower = scanRecord.bytes?.get(29)?.toInt() ?: 0
                            val env = 2.0 //free space
                            // 2.0 lies inside calculateDistance's 2.0 to 4.0 clamp, so it is used
                            // unchanged.
                            val distance = calculateDistance(result.rssi, measuredPower, env)

                            // A null UUID appears as "null" in this key, so all unparseable UUIDs
                            // with the same major and minor share one entry.
                            val beaconIdentity = "$deviceUUID-$major-$minor"

                            val existingIdx = detectedBeacons.indexOfFirst {
                                "${it.uuid}-${it.major}-${it.minor}" == beaconIdentity
                            }

                            if (existingIdx != -1) {
                                // Update entry yang ada
                                val current = detectedBeacons[existingIdx]
                                // copy keeps the name, MAC and isSaved from the first sighting;
                                // only rssi and distance are refreshed.
                                val updated = current.copy(rssi = result.rssi, distance = distance)
                                runOnUiThread {
                                    detectedBeacons[existingIdx] = updated
                                    beaconAdapter?.notifyDataSetChanged()
                                }
                            } else {
                                // Cek Database
                                val dbBeacon = database.beacon().find(deviceUUID.toString(), major, minor)
                                // The stored name wins, then the name the device advertises, then
                                // "Unknown".
                                val finalName = dbBeacon?.name ?: beaconDevice.name ?: "Unknown"
                                val isInDb = dbBeacon != null

                                val newItem = DetectedBeacon(
                                    name = finalName,
                                    macAddress = beaconDevice.address,
                                    uuid = deviceUUID.toString(),
                                    major = major,
                                    minor = minor,
                                    rssi = result.rssi,
                                    isSaved = isInDb,
                                    distance = distance,
                                )
                                runOnUiThread {
                                    detectedBeacons.add(newItem)
                                    beaconAdapter?.notifyDataSetChanged()
                                }
                            }
                        } catch (e: Exception) {
                            // A parse failure for one service-data entry is logged, and the loop
                            // moves on to the next entry.
                            Log.e("dbeacon:err", "${e.message}")
                        }
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                // A failure is only logged; isScanning, the button and the status text keep their
                // scanning state.
                Log.e("BeaconService", "BLE scan failed with error code: $errorCode")
            }
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val filters: MutableList<ScanFilter> = ArrayList()

        // BLUETOOTH_SCAN hanya ada sebagai izin runtime di Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Without this permission the method returns before this call, and no scan is started.
        getBluetoothLeScanner()?.startScan(filters, settings, scanCallback)
    }

    @SuppressLint("MissingPermission")
    private fun stopBleScanManual() {
        // The guard makes repeated stop calls do nothing once the scan has ended.
        if (!isScanning) return

        isScanning = false
        try {
            getBluetoothLeScanner()?.stopScan(scanCallback)
        } catch (e: Exception) {
            Log.e("NearActivity", "Error stopping scan", e)
        }

        btnStartScan.setIconResource(R.drawable.ic_play_modern)
        btnStartScan.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.primary_light))
        txtStatus.text = "Pencarian selesai."

        // If anything was found, the results stay listed after stopping; the empty state appears
        // only for a scan that found nothing.
        if (detectedBeacons.isEmpty()) {
            binding.emptyState.visibility = View.VISIBLE
            binding.listView.visibility = View.GONE
            Toast.makeText(this, "Tidak ada rambu ditemukan di sekitar Anda", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        super.onDestroy()
        // A scan left running when the screen closes would keep calling back into it.
        if (isScanning) getBluetoothLeScanner()?.stopScan(scanCallback)
    }

    /**
     * Copies the 16 bytes at indices 9 through 24 and reads them as two big-endian longs, the high
     * half then the low half of the UUID. An array shorter than 25 bytes throws from copyOfRange,
     * and the scan callback catches that.
     */
    fun extractUuidFromServiceData(data: ByteArray?): UUID? {
        if (data == null) return null

        // Ambil 16 byte mulai indeks 9
        val dataUuid = data.copyOfRange(9, 25)

        // Convert to UUID
        val bb = ByteBuffer.wrap(dataUuid)
        return UUID(bb.long, bb.long)
    }

    /**
     * Log-distance model: 10^((measuredPower - rssi) / (10 * n)), with n clamped to 2.0..4.0. For
     * example, measuredPower -59, rssi -75 and n 2 give rdb 16, rl 10^1.6 ≈ 39.8, and a result of
     * about 6.31. An rssi equal to measuredPower gives 1.0, and rssi 0 or env ≤ 0 returns -1.0.
     */
    fun calculateDistance(rssi: Int, measuredPower: Int, env: Double): Double {
        if (rssi == 0 || env <= 0) {
            return -1.0 // Invalid input
        }

        // Constrain environment factor between 2.0 and 4.0
        val environmentalFactor = env.coerceIn(2.0, 4.0)

        // Calculate ratio dB
        val rdb = measuredPower - rssi

        // Calculate ratio linear
        val rl = 10.0.pow(rdb / 10.0)

        // Calculate distance
        return rl.pow(1.0 / environmentalFactor)
    }
}
