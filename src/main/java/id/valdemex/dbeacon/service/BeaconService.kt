/*
 * Runs as a foreground service that listens for iBeacon advertisements from two fixed UUIDs and
 * checks GPS fixes against beacon positions stored in the local database, then speaks each
 * matching beacon's text through TextToSpeech and shows it in notification 456. A BLE result goes
 * through handleScanResult. That method builds a uuid-major-minor key, stores the lookup result in
 * beacons, and asks the remote API and the local beacon types inside a main-thread coroutine. A
 * location fix goes through locationCallback. Both paths read and add to triggeredBeacons, and
 * clearCacheRunnable prunes the shared sets every 5 s on the main handler. onCreate must
 * initialise pref, tts and database before any scan result or fix arrives, and onDestroy releases
 * everything and queues UploadWorker.
 */
package id.valdemex.dbeacon.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import id.valdemex.dbeacon.R
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.old.ApiService
import id.valdemex.dbeacon.old.BeaconListener
import id.valdemex.dbeacon.presentation.BeaconActivity
import id.valdemex.dbeacon.service.worker.TriggerWorker
import id.valdemex.dbeacon.service.worker.UploadWorker

import java.nio.ByteBuffer
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.math.pow

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

@Suppress("DEPRECATION")
class BeaconService : Service(), BeaconConsumer, MonitorNotifier, TextToSpeech.OnInitListener, RangeNotifier {
    companion object {
        /**
         * Set true in onCreate and false in onDestroy. It sits in the companion so other code can
         * read it without a service instance.
         */
        var isRunning = false
    }
    /**
     * onStartCommand compares incoming actions with this value, and createNotification puts it on
     * the intent behind the "Matikan" button.
     */
    private val ACTION_STOP_SERVICE = "STOP"
    private val DEFAULT_TITLE = "Selamat berkendaraan & Hati-hati di jalan"

    private var beaconManager: BeaconManager? = null
    private lateinit var pref: SharedPreferences
    private lateinit var apiService: ApiService
    private lateinit var tts: TextToSpeech
    private lateinit var database: AppDatabase
    private lateinit var audioManager: AudioManager

    var listener: BeaconListener? = null

    /**
     * Maps each uuid-major-minor key to a name and speech text. Null means a lookup is still
     * running or found nothing. Having the key at all, even mapped to null, stops handleScanResult
     * from looking it up again.
     */
    var beacons: HashMap<String, Pair<String, String>?> = hashMapOf()
    /**
     * Only didDetermineStateForRegion creates and cancels this timer. ttsTimer is used only in
     * debug mode.
     */
    var timer: Timer? = null
    var ttsTimer: Timer? = null
    private var isDebug = false

    // GPS Trigger
    private var fusedLocation: FusedLocationProviderClient? = null
    /**
     * Keys already spoken, by BLE or by GPS. A key is spoken again only after clearCacheRunnable
     * drops it, which happens when the key is neither heard nor within radius for a full 5 s
     * window.
     */
    private val triggeredBeacons: MutableSet<String> = mutableSetOf()
    /**
     * Keys heard over BLE since the last cache clear, and keys within the GPS radius at the last
     * fix. The cache clear keeps these, so a beacon still in range is not spoken again.
     */
    private val seenBeacons: MutableSet<String> = mutableSetOf()
    private val nearBeacons: MutableSet<String> = mutableSetOf()
    /**
     * Compared against Location.distanceTo, which returns metres.
     */
    private val GPS_TRIGGER_RADIUS_METERS = 100.0 // 100 meter
    /**
     * The box is square in degrees, so it is narrower in metres along longitude away from the
     * equator. It only limits the database query; the exact radius check comes later.
     */
    private val GPS_BOUNDING_BOX_DEGREE = 0.005 // ~500 meter

    // WakeLock for background scanning
    private var wakeLock: PowerManager.WakeLock? = null

    // BLE Scan
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Read once when the service is constructed. It is null when there is no adapter, and onCreate
     * checks it before scanning.
     */
    private val bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
    /**
     * Main-thread handler. It runs the cache loop, and timer threads post onto it so the beacon
     * cache is only changed on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs the beacon lookups on the main thread without blocking it; a failure is logged as the
     * scan callback logged it.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e ->
            Log.e("dbeacon:err", "Error parsing scan result: ${e.message}")
        }
    )

    private val scanIntervalMillis = 10000L // 10 sec
    // Clearing the cache periodically lets a beacon that went out of
    // range trigger again when it is seen anew.
    private val CACHE_CLEAR_INTERVAL_MS = 5000L 

    // List of target UUIDs to filter
    private val targetUuids = listOf(
        "fda50693-a4e2-4fb1-afcf-c6eb07647825",
        "1b7cb225-3eb7-4fb9-99d3-cf859f3d1b75"
    )

    /**
     * Passes single and batched results to the same handler, so both arrive as the same per-result
     * calls.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(
            callbackType: Int,
            result: ScanResult
        ) {

            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (result in results) {
                handleScanResult(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e("BeaconService", "BLE scan failed with error code: $errorCode")
            // Failures are only logged. No error code, including this one, leads to a retry.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                Log.d("BeaconService", "Scan already started, ignoring error")
            }
        }
    }

    /**
     * Example: key A was heard in the last 5 s and key B was not. A keeps its cached pair and its
     * triggered mark, while B loses both, so the next time B is heard it is looked up and spoken
     * again.
     */
    private val clearCacheRunnable = object : Runnable {
        override fun run() {
            Log.d("BeaconService", "Clearing beacon cache (${beacons.size} entries)")
            // Every 5 s both collections drop the keys not seen since the previous clear, so a
            // beacon still in range is not looked up, spoken or handed to TriggerWorker again.
            beacons.keys.retainAll(seenBeacons)
            // A key that is within GPS radius at the last fix keeps its triggered mark even when
            // it is not heard over BLE.
            triggeredBeacons.retainAll(seenBeacons + nearBeacons)
            seenBeacons.clear()

            // Schedule next cache clear
            handler.postDelayed(this, CACHE_CLEAR_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        pref = getSharedPreferences("setting", MODE_PRIVATE)
        apiService = ApiService(applicationContext)

        // Passing this as the listener means onInit runs later and picks the voice. Speech
        // requested before that uses the engine's defaults.
        tts = TextToSpeech(this, this)
        database = AppDatabase.getDatabase(applicationContext)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        createChannel()
        // Built before the Bluetooth checks because startForeground needs it further down.
        val notification = createNotification(DEFAULT_TITLE, "", "general")

        // If Bluetooth is off or LE scanning is missing, onCreate returns here. In that case the
        // cache loop, the wake lock and startForeground are never reached.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Toast.makeText(applicationContext, "Bluetooth is not enabled", Toast.LENGTH_SHORT).show()
            Log.e("BeaconService", "Bluetooth is not enabled")
            return
        }

        if (bluetoothLeScanner == null) {
            Toast.makeText(applicationContext, "Bluetooth LE scanning is not supported", Toast.LENGTH_SHORT).show()
            Log.e("BeaconService", "Bluetooth LE scanning is not supported")
            return
        }

        // Check permissions
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Only fine location is checked here; startBleScan checks BLUETOOTH_SCAN on its own
            // through mayScan.
            startBleScan()
        } else {
            Log.e("BeaconService", "Location permission not granted")
        }


        // Read once, so changing the preference takes effect only when the service is created
        // again.
        isDebug = pref.getBoolean("isDebug", false)

        // Start Cache Clear Loop (Reset Trigger Logic)
        handler.postDelayed(clearCacheRunnable, CACHE_CLEAR_INTERVAL_MS)

        // Acquire WakeLock untuk memastikan scanning tetap berjalan
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Acquired with no timeout. Only onDestroy releases it.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "DBeacon:ScanWakeLock"
        )
        wakeLock?.acquire()
        Log.d("BeaconService", "WakeLock acquired")

        // Start Foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later the foreground type always includes location. API 31 and later
            // also add connected device.
            var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            }
            // Every notify call in this class uses id 456, so each beacon notification replaces
            // this foreground notification.
            startForeground(456, notification, type)
        } else {
            startForeground(456, notification)
        }
        Log.d("BeaconService", "Service onCreate finished and foreground started")
    }

    /**
     * Reads the raw advertisement bytes at fixed offsets. These fit a payload that begins with a
     * 3-byte flags structure, then length, type, company id and the 0x02 0x15 prefix, which puts
     * the UUID at bytes 9..24, major at 25..26 and minor at 27..28. An array shorter than 29 bytes
     * throws, and the catch below logs it.
     */
    private fun handleScanResult(result: ScanResult) {
        val device = result.device
        val record: ScanRecord? = result.scanRecord
        val data = record?.bytes ?: return

        try {
            val deviceUUID = extractUuidFromServiceData(data) ?: return
            
            // Indices adjusted for iBeacon manufacturer data
            // Note: These indices may vary depending on how Android parses Manufacturer Data vs Service Data
            val mayor = ((data[25].toInt() and 0xff) shl 8) or (data[26].toInt() and 0xff)
            val minor = ((data[27].toInt() and 0xff) shl 8) or (data[28].toInt() and 0xff)
            val battery = 0 // Placeholder

            Log.d("BeaconService", "Device: ${device.address}, Device UUID: $deviceUUID, Mayor: $mayor, Minor: $minor")

            // Example: fda50693-a4e2-4fb1-afcf-c6eb07647825-300-7. UUID.toString is lowercase.
            val byUuid = "${deviceUUID}-$mayor-$minor"
            seenBeacons.add(byUuid)

            if (!beacons.containsKey(byUuid)) {
                // The key is held while the lookup runs, so later results for it do not ask again.
                // The lookup suspends without blocking the main thread that delivers the scan
                // results. findBeacon turns any exception into null, so a failed request falls
                // through to the local beacon type.
                beacons[byUuid] = null
                scope.launch {
                    val result = findBeacon(deviceUUID.toString(), mayor, minor)

                    val beaconType = database.beaconType().find(deviceUUID.toString(), mayor)

                    // Remote name and data win. If the remote data is empty, the local type's data
                    // is spoken under the remote name. With no remote result, the local type
                    // supplies both. With neither, the value is null.
                    val value = if (result == null) {
                        if (beaconType == null) null
                        else Pair(beaconType.name, beaconType.data)
                    } else {
                        if (result.data.isEmpty()) {
                            if (beaconType == null) null
                            else Pair(result.name, beaconType.data)
                        }
                        else Pair(result.name, result.data)
                    }

                    if (value != null) {
                        Log.i("BeaconService", "Found match for $byUuid: ${value.first}. Speaking: ${value.second}")
                    
                        // Trigger voice
                        if (!triggeredBeacons.contains(byUuid)) {
                            checkAndAdjustVolume()
                            tts.speak(value.second, TextToSpeech.QUEUE_ADD, null, null)
                            triggeredBeacons.add(byUuid)
                        }
                    
                        // Trigger first notification (background work)
                        firstNotification(device.address, deviceUUID.toString(), mayor, minor, battery)
                    } else {
                        Log.d("BeaconService", "No match found for $byUuid in database/types")
                    }
                    // A null is stored as well, so a beacon with no match that stays in range is
                    // not asked about again until it drops out of seenBeacons.
                    beacons[byUuid] = value
                    Log.i("beacon:firstNotif", "first notif for key $byUuid")
                    // In debug mode every new sighting restarts a 60 s timer that then empties the
                    // beacon cache on the main thread.
                    if (isDebug) {
                        // Cancelling the previous timer means only the latest debug sighting
                        // schedules the 60 s clear.
                        if (ttsTimer != null) {
                            ttsTimer?.cancel()
                            ttsTimer = null
                        }

                        ttsTimer = Timer()
                        ttsTimer!!.schedule(object : TimerTask() {
                            override fun run() {
                                ttsTimer = null
                                // The cache belongs to the main thread.
                                handler.post { beacons.clear() }
                            }
                        }, 60000)
                    }
                }
            } else {
                // Repeated sightings of a matched beacon re-post its notification on the
                // high-importance channel. A pending or unmatched key does nothing.
                val cached = beacons[byUuid]
                if (cached != null) {
                    val notification = createNotification(cached.first, cached.second, "sign")
                    val notificationManager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(456, notification)
                }
            }
        } catch (e: Exception) {
            Log.e("dbeacon:err", "Error parsing scan result: ${e.message}")
        }
    }

    /**
     * Scans continuously until onDestroy calls stopScan. The filters let only Apple manufacturer
     * data carrying one of the target UUIDs through.
     */
    private fun startBleScan() {
        Log.d("BeaconService", "startBleScan called")
        // Continuous scanning in balanced mode
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .build()

        // iBeacon prefix: 0x02 0x15
        val scanFilters = mutableListOf<ScanFilter>()
        
        // Build filters for manufacturer data 0x004C (Apple) and our target UUIDs
        for (uuidStr in targetUuids) {
            // UUID.fromString throws on a malformed string, and that UUID is then skipped without
            // a filter.
            try {
                val uuid = UUID.fromString(uuidStr)
                // manufacturerData: 0x02 0x15 + UUID (16 bytes)
                val manufacturerData = ByteBuffer.allocate(18)
                manufacturerData.put(0x02.toByte())
                manufacturerData.put(0x15.toByte())
                // ByteBuffer is big-endian by default, so the bytes follow the order of the UUID's
                // text form.
                manufacturerData.putLong(uuid.mostSignificantBits)
                manufacturerData.putLong(uuid.leastSignificantBits)

                // An all-0xFF mask makes every one of the 18 bytes an exact match.
                val manufacturerDataMask = ByteBuffer.allocate(18)
                // Match the first 2 bytes (Prefix 0x02 0x15)
                manufacturerDataMask.put(0xFF.toByte())
                manufacturerDataMask.put(0xFF.toByte())
                // Match the UUID bytes
                for (i in 0 until 16) {
                    manufacturerDataMask.put(0xFF.toByte())
                }

                val scanFilter = ScanFilter.Builder()
                    .setManufacturerData(
                        0x004C,
                        manufacturerData.array(),
                        manufacturerDataMask.array()
                    )
                    .build()
                scanFilters.add(scanFilter)
                Log.d("BeaconService", "Added ScanFilter for UUID: $uuidStr")
            } catch (e: Exception) {
                Log.e("BeaconService", "Invalid UUID string: $uuidStr")
            }
        }
        
        // Fallback: accept any Apple manufacturer data if no filter could be built
        if (scanFilters.isEmpty()) {
             // Reached only if both UUID strings fail to parse.
             val scanFilter = ScanFilter.Builder()
                .setManufacturerData(
                    0x004C,
                    ByteArray(0)
                )
                .build()
            scanFilters.add(scanFilter)
        }
        
        // Checked after the filters are built, so without the permission the scan never starts.
        if (!mayScan()) {
            Log.e("BeaconService", "Missing BLUETOOTH_SCAN permission")
            return
        }
        try {
            // startScan can throw, for example on a permission problem. The catch keeps that
            // failure from leaving onCreate.
            bluetoothLeScanner?.startScan(
                scanFilters,
                scanSettings,
                scanCallback
            )
            Log.d("BeaconService", "bluetoothLeScanner.startScan initiated (Continuous)")
        } catch (e: Exception) {
            Log.e("BeaconService", "Error starting BLE scan: ${e.message}")
        }
    }

    /**
     * BLUETOOTH_SCAN is a runtime permission only from API 31; earlier versions scan without it.
     */
    private fun mayScan() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Extracts a UUID from the given data at fixed offsets (bytes 9-24).
     *
     * @param data The byte array to extract the UUID from.
     * @return The extracted UUID, or null if data is null.
     */
    fun extractUuidFromServiceData(data: ByteArray?): UUID? {
        if (data == null) return null

        // copyOfRange throws when data has fewer than 25 bytes. Null is the only input that
        // returns null.
        val dataUuid = data.copyOfRange(9, 25) // bytes 9-24

        val bbUuid = ByteBuffer.wrap(dataUuid)
        // Big-endian reads make byte 9 the most significant byte of the high half.
        val high = bbUuid.long    // first 8 bytes
        val low = bbUuid.long     // next 8 bytes

        // Construct the UUID directly
        // For iBeacon the 64-bit are then interpreted as UUID
        return UUID(high, low)
    }

    /**
     * Calculates the distance to a beacon using the RSSI and its measured power.
     *
     * @param rssi The measured signal strength.
     * @param measuredPower The RSSI value measured at a 1-meter distance (also known as TxPower).
     * @param env The environmental attenuation factor, clamped to 2.0..4.0.
     * @return The calculated distance in meters, or -1.0 if input parameters are invalid.
     */
    fun calculateDistance(rssi: Int, measuredPower: Int, env: Double): Double {
        // An rssi of 0 is treated as no reading, and a non-positive env as invalid.
        if (rssi == 0 || env <= 0.0) return -1.0
        val environmentalFactor = env.coerceIn(2.0, 4.0)

        val ratioDB = measuredPower - rssi
        val ratioLinear = 10.0.pow(ratioDB / 10.0)
        // Example: measuredPower -59, rssi -75, env 2 gives ratioDB 16, ratioLinear 10^1.6 ≈ 39.8
        // and a distance of about 6.3 m. An rssi stronger than measuredPower gives less than 1 m.
        return ratioLinear.pow(1.0 / environmentalFactor)
    }

    /**
     * "general" is quiet and used for the resting notification. "sign" is high importance with no
     * sound and is used for beacon text. Both can hold notification 456 in turn.
     */
    fun createChannel() {
        val generalChannel = NotificationChannel("general", "General", NotificationManager.IMPORTANCE_LOW)
        generalChannel.description = "General"

        val signChannel = NotificationChannel("sign", "Sign", NotificationManager.IMPORTANCE_HIGH)
        signChannel.setSound(null, null)
        signChannel.description = "Sign"

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(generalChannel)
        notificationManager.createNotificationChannel(signChannel)
    }

    fun createNotification(title: String, text: String, channel: String): Notification {
        val stopSelf = Intent(this, BeaconService::class.java)
        stopSelf.action = ACTION_STOP_SERVICE
        // FLAG_CANCEL_CURRENT with request code 0 cancels the stop intent from the previous call.
        // The notification currently showing holds the newest one.
        val pStopSelf = PendingIntent.getService(
            this, 0, stopSelf,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, channel)
        builder.setSmallIcon(R.drawable.ic_baseline_settings_24)

        val notificationSmallLayout = RemoteViews(packageName, R.layout.notification_small)
        notificationSmallLayout.setTextViewText(R.id.title, title)
        builder.setCustomContentView(notificationSmallLayout)

        // An empty text, as in the default notification, gives only the small layout.
        if (text.isNotEmpty()) {
            val notificationLargeLayout = RemoteViews(packageName, R.layout.notification_large)
            notificationLargeLayout.setTextViewText(R.id.title, title)
            notificationLargeLayout.setTextViewText(R.id.text, text)

            builder.setCustomBigContentView(notificationLargeLayout)
        }

        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        builder.color = ContextCompat.getColor(this, R.color.white)
        builder.setOngoing(true)

        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel, "Matikan",
            pStopSelf
        )

        builder.setContentTitle(title)
        builder.setContentText(text)

        // Tapping the notification opens BeaconActivity. FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for every call.
        val intent = Intent(this, BeaconActivity::class.java)
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        return builder.build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing action counts as not stopping.
        val action = intent?.action?.contentEquals(ACTION_STOP_SERVICE) ?: false

        if (action) {
            Log.i("TEST", "Received Stop Foreground Intent")
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()

            stopForeground(true)
            stopSelf()
        }

        // Runs on every start command and replaces fusedLocation with a new client each time.
        requestLocation()

        // Service's default implementation returns START_STICKY.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder {
        // Each bind gets a new binder, but every binder returns this same service instance.
        return LocalBinder()
    }

    override fun onBeaconServiceConnect() {
        Log.i("onBeaconServiceConnect", "onBeaconServiceConnect")

        val region = Region("all-beacons-region", null, null, null)
        Log.i("BEACON", "CONNECT")
    }

    override fun didEnterRegion(p0: Region?) {
    }

    override fun didExitRegion(p0: Region?) {
    }

    /**
     * State 0 (outside) resets the notification to the default title, schedules a cache clear on a
     * timer thread after 5 s and queues an upload. A positive state (inside) cancels that pending
     * clear.
     */
    override fun didDetermineStateForRegion(state: Int, region: Region?) {
        Log.i("BEACON:didDetermineStateForRegion", "STATE ${state}")
        if (state > 0) {
            if (timer != null) timer!!.cancel()
        } else {
            val notification = createNotification(DEFAULT_TITLE, "", "general")
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(456, notification)

            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    timer = null
                    beacons.clear()
                }
            }, 5000)

            uploadData()
        }
    }

    override fun didRangeBeaconsInRegion(
        beacons: MutableCollection<org.altbeacon.beacon.Beacon>?,
        region: Region?
    ) {
    }

    /**
     * Uses the voice saved under selectedVoiceName. If no voice has that name, it falls back to
     * Indonesian, trying id-ID first and in-ID second.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val voiceName = pref.getString("selectedVoiceName", null)
            val availableVoices = tts.voices
            val selectedVoice = availableVoices.find { it.name == voiceName }

            if (selectedVoice != null) {
                tts.voice = selectedVoice
            } else {
                // Fallback: If no specific voice is found, set to the default for "id-ID"
                val indonesianLocale = Locale.forLanguageTag("id-ID")

                // Check if the provided locale is supported by TTS
                if (tts.isLanguageAvailable(indonesianLocale) >= TextToSpeech.LANG_AVAILABLE) {
                    tts.language = indonesianLocale
                } else {
                    // Some Android engines have "in-ID" as the tag for Indonesian.
                    val alternateIndonesianLocale = Locale.forLanguageTag("in-ID")
                    tts.language = alternateIndonesianLocale
                }
            }
            // Drops anything queued before initialisation finished.
            tts.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        tts.apply {
            stop()
            shutdown()
        }
        Log.d("BeaconService", "TTS shutdown")
        
        // Remove callbacks
        handler.removeCallbacksAndMessages(null)
        // Cancels lookups still in flight, so their results never reach beacons or the speaker.
        scope.cancel()

        handler.removeCallbacks(clearCacheRunnable)
        
        // Release WakeLock
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
            Log.d("BeaconService", "WakeLock released")
        }
        
        // Only stopping the scan needs the permission; location updates are removed and the
        // final upload is queued either way.
        if (mayScan()) {
            bluetoothLeScanner?.stopScan(scanCallback)
        }
        beacons.clear()
        fusedLocation?.removeLocationUpdates(locationCallback)

        // Queued on every destroy. The unique work policy in uploadData keeps this from stacking
        // with an upload that is already pending.
        uploadData()
    }

    inner class LocalBinder : Binder() {
        val service: BeaconService get() = this@BeaconService
    }

    /**
     * Any exception from the remote call, such as a network failure, is printed and turned into
     * null. handleScanResult then falls back to the local beacon type.
     */
    private suspend fun findBeacon(uuid: String, mayor: Int, minor: Int): Beacon? {
        var res: Beacon? = null

        try {
            res = apiService.dbeacon.findBeacon(uuid, mayor, minor)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return res
    }

    private fun firstNotification(addr: String, uuid: String, mayor: Int, minor: Int, battery: Int) {
        Log.i("TRIGGER", "TRIGGER")

        // Each call enqueues a separate, non-unique request, so every matched lookup produces its
        // own TriggerWorker run. battery always arrives as 0 from handleScanResult.
        val request = OneTimeWorkRequest.Builder(TriggerWorker::class.java)
            .setInputData(
                workDataOf(
                    "address" to addr,
                    "uuid" to uuid,
                    "mayor" to mayor,
                    "minor" to minor,
                    "battery" to battery,
                )
            )
            .build()

        WorkManager.getInstance(this)
            .beginWith(request)
            .enqueue()
    }

    private fun requestLocation() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // High accuracy, a 10 s interval and a 2 s minimum interval. Delivery on the main
            // looper keeps locationCallback on the same thread as the cache loop and scan
            // handling.
            val mLocationRequest = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                10000
            ).setMinUpdateIntervalMillis(2000).build()
            fusedLocation = LocationServices.getFusedLocationProviderClient(this)
            fusedLocation?.requestLocationUpdates(
                mLocationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    /**
     * For each fix, queries stored beacons inside the degree box around it. Each beacon must
     * resolve to a type and an owner, or it is skipped. The method then speaks and notifies for
     * each untriggered beacon within 100 m.
     */
    private var locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)

            val location = locationResult.lastLocation ?: return
            
            val lat = location.latitude
            val lon = location.longitude

            // Query beacons within bounding box
            val latMin = lat - GPS_BOUNDING_BOX_DEGREE
            val latMax = lat + GPS_BOUNDING_BOX_DEGREE
            val lonMin = lon - GPS_BOUNDING_BOX_DEGREE
            val lonMax = lon + GPS_BOUNDING_BOX_DEGREE

            val nearbyBeacons = database.beacon().findNearby(latMin, latMax, lonMin, lonMax)
            // Rebuilt on every fix, so it holds only beacons within radius of the latest fix.
            nearBeacons.clear()

            for (beacon in nearbyBeacons) {
                val beaconType = database.beaconType().findById(beacon.type_id) ?: continue
                val beaconOwner = database.beaconOwner().findById(beaconType.owner_id) ?: continue
                
                // Construct key for tracking: UUID-MAJOR-MINOR
                val key = "${beaconOwner.uuid}-${beaconType.mayor}-${beacon.minor}"

                // Calculate actual distance
                val beaconLocation = Location("")
                beaconLocation.latitude = beacon.latitude
                beaconLocation.longitude = beacon.longitude

                val distance = location.distanceTo(beaconLocation)
                // Added whether or not the beacon is already triggered, so the cache loop keeps
                // its mark while it stays close.
                if (distance <= GPS_TRIGGER_RADIUS_METERS) nearBeacons.add(key)

                if (!triggeredBeacons.contains(key)) {
                    if (distance <= GPS_TRIGGER_RADIUS_METERS) {
                        // The beacon's own text is preferred over its type's text. If both are
                        // empty, nothing is spoken or marked, and the beacon is checked again at
                        // the next fix.
                        val speechText = if (beacon.data.isNotEmpty()) beacon.data else beaconType.data
                        
                        if (speechText.isNotEmpty()) {
                            Log.i("BeaconService", "GPS Trigger for $key at distance $distance m. Speaking: $speechText")
                            
                            checkAndAdjustVolume()
                            tts.speak(speechText, TextToSpeech.QUEUE_ADD, null, null)
                            triggeredBeacons.add(key)

                            val notification = createNotification(beacon.name, speechText, "sign")
                            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                            notificationManager.notify(456, notification)
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the current volume of the music stream.
     * If it is lower than 50%, it sets the volume to 80%.
     */
    private fun checkAndAdjustVolume() {
        try {
            val streamType = AudioManager.STREAM_MUSIC
            val currentVolume = audioManager.getStreamVolume(streamType)
            val maxVolume = audioManager.getStreamMaxVolume(streamType)
            val volumePercentage = (currentVolume.toFloat() / maxVolume) * 100

            Log.d("BeaconService", "Current volume: $currentVolume/$maxVolume ($volumePercentage%)")

            if (volumePercentage < 50) {
                val targetVolume = (maxVolume * 0.8).toInt()
                Log.i("BeaconService", "Volume too low ($volumePercentage%). Adjusting to $targetVolume")
                audioManager.setStreamVolume(
                    streamType,
                    targetVolume,
                    AudioManager.FLAG_SHOW_UI
                )
                handler.post {
                    Toast.makeText(applicationContext, "Volume ditingkatkan otomatis untuk rambu suara", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Log.e("BeaconService", "Error adjusting volume: ${e.message}")
        }
    }

    /**
     * Runs only with a connected network. The unique name UPLOAD with KEEP drops the new request
     * while an earlier upload is still pending or running.
     */
    private fun uploadData() {
        val uploadWorkerConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val uploadWorkerRequest = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(uploadWorkerConstraints)
            .build()

        WorkManager.getInstance(this)
            .beginUniqueWork("UPLOAD", ExistingWorkPolicy.KEEP, uploadWorkerRequest)
            .enqueue()
    }
}
