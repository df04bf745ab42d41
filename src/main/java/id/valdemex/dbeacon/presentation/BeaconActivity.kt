/*
 * Main screen that ties a paged news feed, a started-and-bound beacon service, runtime permissions
 * and text-to-speech together. onCreate builds the UI, loads page 1 of news, asks for any missing
 * permissions and then shows the service state. Once the first permissions are granted, the
 * background-location, battery-exemption and location checks follow. News loading shares
 * isLoadingNews, currentPage and selectedCategory between the spinner, the load-more button and
 * fetchNews. The play button starts or stops the service through toggleService, and the UI reads
 * the running state from BeaconService.isRunning; location updates are requested in onStart and
 * removed in onStop.
 */
package id.valdemex.dbeacon.presentation

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import id.valdemex.dbeacon.R
import id.valdemex.dbeacon.databinding.BeaconActivityBinding
import id.valdemex.dbeacon.old.BeaconListener
import id.valdemex.dbeacon.old.LocationDetect
import id.valdemex.dbeacon.old.ApiService
import id.valdemex.dbeacon.service.BeaconService
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Acts as the BeaconListener for the bound service, set in onServiceConnected and cleared in
 * onDestroy, and as the TextToSpeech init callback for tts.
 */
class BeaconActivity : AppCompatActivity(), BeaconListener, TextToSpeech.OnInitListener {
    private lateinit var binding: BeaconActivityBinding
    private lateinit var tts: TextToSpeech
    private lateinit var pref: SharedPreferences
    private lateinit var newsAdapter: NewsAdapter
    /**
     * Holds the page number the server last reported, not the one asked for, so load-more always
     * requests the page after the last one received.
     */
    private var currentPage = 1
    /**
     * True from the start of fetchNews until its finally block, which keeps two loads from running
     * at once.
     */
    private var isLoadingNews = false
    /**
     * Null means all categories and is sent to the API as is; the spinner sets the other values.
     */
    private var selectedCategory: String? = null

    /**
     * Built when the activity is constructed; its check() result gates opening the map and
     * starting the service.
     */
    private val locationDetect = LocationDetect(this)

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity starts. The UI is refreshed only when the user agreed to turn
     * Bluetooth on.
     */
    private val enableBtLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            updateServiceUI()
        }
    }
    private var fusedLocation: FusedLocationProviderClient? = null

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BeaconActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // pref is assigned before tts is created so that onInit, which reads the saved voice from
        // it, finds it set.
        pref = getSharedPreferences("setting", MODE_PRIVATE)
        tts = TextToSpeech(this, this)

        setupUI()
        setupNews()
        permission()
        updateServiceUI()
    }

    private fun setupUI() {
        val authPref = getSharedPreferences("auth", MODE_PRIVATE)

        // With a stored token, a tap clears every entry in the auth preferences as a logout;
        // without one it opens the login screen.
        binding.ivProfile.setOnClickListener {
            if (authPref.contains("token")) {
                // Logout
                authPref.edit().clear().apply()
                Toast.makeText(this, "Logged out", Toast.LENGTH_SHORT).show()
                binding.ivProfile.setImageResource(R.drawable.ic_user_inactive)
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        // Set initial icon state
        if (authPref.contains("token")) {
            binding.ivProfile.setImageResource(R.drawable.ic_user_active)
        } else {
            binding.ivProfile.setImageResource(R.drawable.ic_user_inactive)
        }

        binding.btnPlayCard.setOnClickListener {
            toggleService()
        }

        binding.btnMapCard.setOnClickListener {
            if (locationDetect.check()) {
                startActivity(Intent(this, MapActivity::class.java))
            }
        }

        binding.btnNearCard.setOnClickListener {
            startActivity(Intent(this, NearActivity::class.java))
        }

        binding.btnSettingCard.setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        binding.imgLogo.setOnLongClickListener {
            if (authPref.contains("token")) {
                startActivity(Intent(this, FormActivity::class.java))
            } else {
                Toast.makeText(this, "Silahkan login untuk mengakses menu ini", Toast.LENGTH_SHORT)
                    .show()
                startActivity(Intent(this, LoginActivity::class.java))
            }
            true
        }

        binding.btnLoadMore.setOnClickListener {
            fetchNews(currentPage + 1)
        }

        // Setup Category Spinner
        val categories = arrayOf("Semua jenis", "Berita", "Informasi")
        // The spinner positions map to the category values in onItemSelected below.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, categories)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerCategory.adapter = adapter

        binding.spinnerCategory.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Example: position 1 gives "berita", 2 gives "info-penting", and 0 gives null.
                // The spinner's first callback at position 0 yields null, which equals the
                // starting selectedCategory, so it adds no fetch to the one setupNews makes.
                val newCategory = when (position) {
                    1 -> "berita"
                    2 -> "info-penting"
                    else -> null
                }
                if (newCategory != selectedCategory) {
                    selectedCategory = newCategory
                    fetchNews(1) // Reset to first page
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    private fun setupNews() {
        // The adapter starts empty and is filled by fetchNews; tapping an article only shows its
        // title.
        newsAdapter = NewsAdapter(emptyList()) { article ->
            // Show the article title
            Toast.makeText(this, article.title, Toast.LENGTH_SHORT).show()
        }

        binding.rvNews.apply {
            layoutManager = LinearLayoutManager(this@BeaconActivity)
            adapter = newsAdapter
        }

        fetchNews(1)
    }

    private fun fetchNews(page: Int) {
        // A call made while another load is running returns without fetching; a category chosen
        // meanwhile is loaded when the running load ends.
        if (isLoadingNews) return
        
        isLoadingNews = true
        binding.newsProgressBar.visibility = View.VISIBLE
        binding.btnLoadMore.visibility = View.GONE
        // The category is captured before launching so the finally block can tell whether the
        // selection changed during the load.
        val category = selectedCategory
        
        lifecycleScope.launch {
            try {
                // A new ApiService is built for each request; a thrown exception, whether from the
                // network or from parsing, lands in the catch below.
                val response = ApiService(this@BeaconActivity).dbeacon.getNews(page = page, category = category)
                // Only page 1 replaces the list and decides whether the empty-state text is shown;
                // a later page is added after the articles already shown.
                if (page == 1) {
                    newsAdapter.updateData(response.data.articles)
                    binding.txtNoNews.visibility = if (response.data.articles.isEmpty()) View.VISIBLE else View.GONE
                    binding.txtNoNews.text = "Belum ada berita"
                } else {
                    newsAdapter.addData(response.data.articles)
                }
                // Example: with currentPage 2 and lastPage 3 the load-more button is shown; at 3
                // of 3 it stays hidden.
                currentPage = response.data.currentPage
                val hasNext = currentPage < response.data.lastPage
                binding.btnLoadMore.visibility = if (hasNext) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                Log.e("BeaconActivity", "Error fetching news", e)
                Toast.makeText(this@BeaconActivity, "Gagal memuat berita", Toast.LENGTH_SHORT).show()
                if (page == 1) {
                    binding.txtNoNews.visibility = View.VISIBLE
                    binding.txtNoNews.text = "Gagal memuat data berita"
                }
            } finally {
                isLoadingNews = false
                binding.newsProgressBar.visibility = View.GONE
                // Example: the user picks "Informasi" while page 1 of "berita" is loading. The
                // spinner's fetchNews call returns at once, then this line sees "berita" differ
                // from "info-penting" and loads page 1 of the new category.
                if (category != selectedCategory) fetchNews(1)
            }
        }
    }

    /**
     * Set only while the service is connected; isBound records whether bindService succeeded so
     * onDestroy unbinds just once it did.
     */
    private var mBoundService: BeaconService? = null
    private var isBound = false

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast holds only for a binder returned by BeaconService.LocalBinder from a local,
            // same-process service.
            val binder = service as BeaconService.LocalBinder
            mBoundService = binder.service
            mBoundService?.listener = this@BeaconActivity
            Toast.makeText(this@BeaconActivity, "Selamat Berkendara!", Toast.LENGTH_LONG).show()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBoundService = null
        }
    }

    /**
     * When the service runs, a STOP action is delivered through startService. Otherwise the
     * location check must pass, then Bluetooth is requested, the service is started in the
     * foreground and bound.
     */
    private fun toggleService() {
        val serviceName = BeaconService::class.java.name
        if (isServiceRunning(serviceName)) {
            val intent = Intent(this, BeaconService::class.java).apply {
                action = "STOP"
            }
            startService(intent)
            Log.d("BeaconActivity", "Stopping BeaconService via action STOP")
            Toast.makeText(this, "Layanan dihentikan", Toast.LENGTH_SHORT).show()
        } else {
            if (!locationDetect.check()) {
                return
            }
            Log.d("BeaconActivity", "Starting BeaconService")
            // The enable request runs asynchronously, so the service is started without waiting
            // for the user's answer.
            turnOnBluetooth()
            val intent = Intent(this, BeaconService::class.java)
            ContextCompat.startForegroundService(this, intent)
            // BIND_ADJUST_WITH_ACTIVITY lets the system weigh the service's importance by whether
            // this activity is visible.
            isBound = bindService(intent, mConnection, Context.BIND_ADJUST_WITH_ACTIVITY)
        }
        // Refresh the UI after a short delay
        binding.root.postDelayed({ updateServiceUI() }, 500)
    }

    /**
     * Switches the play card between its stop look and its start look according to the service's
     * running flag.
     */
    private fun updateServiceUI() {
        val serviceName = BeaconService::class.java.name
        val isRunning = isServiceRunning(serviceName)
        if (isRunning) {
            binding.btnPlayIcon.setImageResource(R.drawable.ic_pause_modern)
            binding.btnPlayIcon.backgroundTintList = ContextCompat.getColorStateList(this, android.R.color.holo_red_light)
            binding.txtPlay.text = "Matikan"
        } else {
            binding.btnPlayIcon.setImageResource(R.drawable.ic_play_modern)
            binding.btnPlayIcon.backgroundTintList = ContextCompat.getColorStateList(this, R.color.card_blue)
            binding.txtPlay.text = "Nyalakan"
        }
    }

    private fun turnOnBluetooth() {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // The adapter is null on a device without Bluetooth, in which case nothing is requested.
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter

        // BLUETOOTH_CONNECT is a runtime permission only from API 31.
        if (Build.VERSION.SDK_INT < 31 || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                enableBtLauncher.launch(enableBtIntent)
            }
        }
    }

    private fun isServiceRunning(serviceName: String): Boolean {
        // Relies on the service's own running flag; serviceName is not used
        return BeaconService.isRunning
    }

    private fun permission() {
        // The list grows with the API level: the scan and connect permissions are added from 31
        // and notifications from 33.
        val permissions = mutableListOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= 31) {
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Only permissions not yet granted are requested, so once all are granted no dialog
        // appears and the follow-up checks run at once.
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            Log.d("BeaconActivity", "Requesting permissions: $permissionsToRequest")
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), 642)
        } else {
            Log.d("BeaconActivity", "All initial permissions granted, checking background location")
            // These three calls match the success branch in onRequestPermissionsResult, so both
            // paths lead to the same follow-ups.
            checkBackgroundLocation()
            checkBatteryOptimizations()
            locationDetect.check()
        }
    }

    private fun checkBatteryOptimizations() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The dialog appears on every pass through this method while the app is still subject to
        // battery optimization.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            AlertDialog.Builder(this)
                .setTitle("Optimasi Baterai")
                .setMessage("Aplikasi memerlukan pengecualian dari optimasi baterai agar tetap dapat memindai beacon saat layar mati. Silakan pilih 'Jangan Optimalkan' (Unrestricted) untuk aplikasi ini.")
                .setPositiveButton("Buka Pengaturan") { _, _ ->
                    try {
                        // The package URI names this app; if no activity can handle the intent,
                        // the catch shows a toast.
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this, "Gagal membuka pengaturan baterai", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton("Batal", null)
                .show()
        }
    }

    private fun checkBackgroundLocation() {
        // From API 29 background location is a separate permission and is asked for only after
        // foreground location, which is why this runs after the first grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("BeaconActivity", "Requesting background location permission")
                AlertDialog.Builder(this)
                    .setTitle("Izin Lokasi Latar Belakang")
                    .setMessage("Aplikasi memerlukan izin lokasi 'Izinkan sepanjang waktu' agar pemindaian tetap berjalan saat layar mati. Silakan pilih 'Izinkan sepanjang waktu' di pengaturan setelah ini.")
                    .setPositiveButton("OK") { _, _ ->
                        ActivityCompat.requestPermissions(
                            this, 
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            643
                        )
                    }
                    .setNegativeButton("Batal", null)
                    .show()
            } else {
                Log.d("BeaconActivity", "Background location permission already granted")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("BeaconActivity", "Permissions result for request $requestCode")
        // Request 642 succeeds only if every entry is granted; one denial skips all three
        // follow-up checks.
        if (requestCode == 642) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Log.d("BeaconActivity", "Initial permissions granted, now checking background location")
                checkBackgroundLocation()
                checkBatteryOptimizations()
                locationDetect.check()
            }
        } else if (requestCode == 643) {
            // getOrNull keeps an empty result array from throwing and counts it as a denial.
            if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                Log.d("BeaconActivity", "Background location permission granted")
            } else {
                Log.w("BeaconActivity", "Background location permission denied")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Updates are requested here and removed in onStop, so location is tracked only while the
        // screen is visible.
        requestLocation()
        updateServiceUI()
    }

    override fun onStop() {
        super.onStop()
        fusedLocation?.removeLocationUpdates(locationCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the speech engine created in onCreate.
        tts.shutdown()
        // The service may outlive this screen, so it lets go of it as its listener.
        mBoundService?.listener = null
        if (isBound) unbindService(mConnection)
    }

    private fun requestLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for high-accuracy fixes about every 10 seconds and accepts them as often as
            // every 2 seconds.
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(2000)
                .build()
            // A fresh client is taken on each onStart; without fine location nothing is requested
            // and onStop's removal has no client to act on.
            fusedLocation = LocationServices.getFusedLocationProviderClient(this)
            fusedLocation?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        }
    }

    override fun enterZone(text: String) {
    }

    override fun exitZone() {
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // A missing saved name or one no installed voice matches leads to the Indonesian
            // locale fallback.
            val savedVoiceName = pref.getString("selectedVoiceName", null)
            val selectedVoice = tts.voices.find { it.name == savedVoiceName }
            if (selectedVoice != null) {
                tts.voice = selectedVoice
            } else {
                val localeId = Locale.forLanguageTag("id-ID")
                // isLanguageAvailable returns a negative code when the language is missing or
                // unsupported, in which case the older "in" language tag for Indonesian is used
                // instead.
                if (tts.isLanguageAvailable(localeId) >= 0) {
                    tts.language = localeId
                } else {
                    tts.language = Locale.forLanguageTag("in-ID")
                }
            }
        }
    }
}
