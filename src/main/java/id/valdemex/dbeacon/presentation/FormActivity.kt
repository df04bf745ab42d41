/*
 * Lets a user with a stored token pick a saved beacon, fill in its position from live location
 * updates, save that position and queue an upload. onCreate sends the user to the login screen
 * when the "auth" preferences hold no token. Otherwise it asks for location permission and loads
 * the stored beacons into the spinner. Location updates run from onStart to onStop, and each fix
 * is written both into the two text fields and into the latitude and longitude fields. Submitting
 * checks that the text fields are filled, stores the numeric fields, marks the beacon as updated,
 * enqueues the unique upload work and closes the screen.
 */
package id.valdemex.dbeacon.presentation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import id.valdemex.dbeacon.R
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.SpinnerItem
import id.valdemex.dbeacon.old.LocationDetect
import id.valdemex.dbeacon.service.worker.UploadWorker

class FormActivity : AppCompatActivity() {

    private lateinit var pointSpinner: Spinner
    private lateinit var latitudeEditText: EditText
    private lateinit var longitudeEditText: EditText
    private lateinit var btnSubmit: Button

    private lateinit var database: AppDatabase

    private lateinit var beaconsFormatted: List<SpinnerItem>
    private lateinit var typesFormatted: List<SpinnerItem>
    /**
     * Stays null until requestLocation runs with a permission granted, so the safe call in onStop
     * removes nothing if updates never started.
     */
    private var fusedLocation: FusedLocationProviderClient? = null

    /**
     * Built with this activity; its check() runs only from permission(), and only when both
     * location permissions are already held.
     */
    private val locationDetect = LocationDetect(this)

    /**
     * One request instance is reused; it is enqueued under the name UPDATELOCATION with KEEP, so a
     * submit while earlier work of that name is still pending or running adds no new work.
     */
    var uploadWorker: OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<UploadWorker>().build()
    var workerManager: WorkManager = WorkManager.getInstance(this)

    /**
     * Last fix from locationCallback; submitForm saves these values rather than the text in the
     * fields, so edits typed into the fields are not stored. Both stay 0.0 until the first fix
     * arrives.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref = getSharedPreferences("auth", Context.MODE_PRIVATE)
        // Without a stored token the screen is never built.
        if (!sharedPref.contains("token")) {
            Toast.makeText(
                this, "Silahkan login untuk mengelola data rambu"
                , Toast.LENGTH_SHORT
            ).show()
            // finish() followed by return keeps the rest of onCreate from running, so no layout is
            // set and the lateinit views are never read.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_form)
        permission()
        pointSpinner = findViewById(R.id.pointSpinner)
        latitudeEditText = findViewById(R.id.latitudeEditText)
        longitudeEditText = findViewById(R.id.longitudeEditText)
        btnSubmit = findViewById(R.id.btnSubmit)

        btnSubmit.setOnClickListener {
            submitForm()
        }

        database = AppDatabase.getDatabase(applicationContext)

        // Fill Spinner with data from database
        beaconsFormatted = database.beacon().all().map { SpinnerItem(it.id, it.name) }
        // ArrayAdapter shows each SpinnerItem through its toString. Spinner positions match
        // beaconsFormatted one to one, which lets submitForm turn the selected position back into
        // a beacon id.
        val beaconsAdapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, beaconsFormatted
        )
        beaconsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        pointSpinner.adapter = beaconsAdapter
    }

    override fun onStart() {
        super.onStart()
        // Updates start on every start and are removed in onStop, so the callback only runs while
        // the screen is visible.
        requestLocation()
    }

    override fun onStop() {
        super.onStop()
        fusedLocation?.removeLocationUpdates(locationCallback)
    }

    /**
     * Location asked for in onCreate and granted only now: onStart has already run, so the
     * updates start here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 642 is the request code used by all three permission checks. A grant that arrives here
        // starts updates but does not call locationDetect.check().
        if (requestCode == 642) requestLocation()
    }

    private fun submitForm() {
        // With no stored beacon nothing is selected (position -1), so there is nothing to save.
        val selectedPoint =
            beaconsFormatted.getOrNull(pointSpinner.selectedItemPosition) ?: return
        // These strings are used only for the emptiness checks below; they shadow the fields of
        // the same name, which are what gets saved.
        val longitude = longitudeEditText.text.toString()
        val latitude = latitudeEditText.text.toString()
        // The fields are filled only by locationCallback or by typing, so an empty field is taken
        // to mean that no fix has arrived yet.
        if(longitude.isEmpty()){
            Toast.makeText(
                this, "Getting GPS data, please wait..."
                , Toast.LENGTH_SHORT
            ).show()
            return
        }
        if(latitude.isEmpty()){
            Toast.makeText(
                this, "Getting GPS data, please wait..."
                , Toast.LENGTH_SHORT
            ).show()
            return
        }
        // this. refers to the numeric fields from the last fix, not to the local strings above.
        database.beacon().updatePosition(
            selectedPoint.id,
            this.latitude,
            this.longitude
        )
        // Runs after the position write, so the beacon is flagged for the worker only once its new
        // coordinates are stored.
        database.beacon().updated(selectedPoint.id)

        workerManager.beginUniqueWork("UPDATELOCATION", ExistingWorkPolicy.KEEP, uploadWorker)
            .enqueue()
        // The screen closes right after enqueueing; the upload runs through WorkManager, not
        // inside this activity.
        finish()
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // lastLocation can be null; in that case the fields and the stored coordinates keep
            // their previous values.
            val location: Location? = locationResult.lastLocation

            if (location != null) {
                latitudeEditText.setText(location.latitude.toString())
                longitudeEditText.setText(location.longitude.toString())
                latitude = location.latitude
                longitude = location.longitude
            }
        }
    }

    /**
     * If either coarse or fine location is missing, both are asked for together; if both are held,
     * it only logs.
     */
    @RequiresApi(31)
    fun checkLocationPermissionAndroidS() {

        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {

                Log.d("DISCOVERING-PERMISSIONS", "Permissions Granted")

            }
            else -> {
                // You can directly ask for the permission.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 642
                )
            }
        }


    }

    /**
     * Same check as the API 31 variant, used below Android S; it asks for both permissions unless
     * both are already held.
     */
    private fun checkLocationPermission() {

        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                Log.d("DISCOVERING-PERMISSIONS", "Permissions Granted")

            }
            else -> {
                // You can directly ask for the permission.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 642
                )
            }
        }

    }

    /**
     * Runs the version-specific check and then the same check again. Only when both permissions
     * are already held at that point does locationDetect.check() run.
     */
    private fun permission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkLocationPermissionAndroidS()
        } else {
            checkLocationPermission()
        }

        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {

                Log.d("DISCOVERING-PERMISSIONS", "Permissions Granted")
                locationDetect.check()

            }
            else -> {
                // You can directly ask for the permission.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 642
                )
            }
        }

    }

    private fun requestLocation() {
        // Either fine or coarse permission is enough to start updates, while the permission checks
        // above require both.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val mLocationRequest = LocationRequest.create()
            // Updates are wanted about once a minute but are accepted as often as every 5 seconds
            // when another source supplies them; high accuracy priority favors GPS.
            mLocationRequest.setInterval(60000)
            mLocationRequest.setFastestInterval(5000)
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            // A fresh client is fetched on each call and stored in fusedLocation, so onStop
            // removes the callback from the client used by the last start.
            fusedLocation = LocationServices.getFusedLocationProviderClient(this)
            fusedLocation?.requestLocationUpdates(
                mLocationRequest, this.locationCallback,
                Looper.getMainLooper()
            )
        }

    }
}
