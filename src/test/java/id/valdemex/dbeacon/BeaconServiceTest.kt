package id.valdemex.dbeacon

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.presentation.BeaconActivity
import id.valdemex.dbeacon.service.BeaconService
import id.valdemex.dbeacon.service.worker.DownloadWorker
import id.valdemex.dbeacon.service.worker.ExtractWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The voice-sign service as the main screen starts it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class BeaconServiceTest {
    @get:Rule
    val api = ApiStub()
    private lateinit var app: Application
    private lateinit var mainScreen: ActivityController<BeaconActivity>
    private lateinit var main: BeaconActivity
    /**
     * This stays null until startFromPlayCard runs. tearDown destroys the service only while
     * isRunning is true, so tests that already stopped it are not destroyed twice.
     */
    private var controller: ServiceController<BeaconService>? = null
    private val owner1 = "fda50693-a4e2-4fb1-afcf-c6eb07647825"

    @Before
    fun setUp() {
        app = Phone.start()
        Phone.bluetoothOn(app, Manifest.permission.POST_NOTIFICATIONS)
        // The local data, as the splash leaves it.
        runBlocking {
            // The workers' doWork is called directly, without WorkManager. The download must
            // finish before the extract step, which works on the files/data.zip that
            // DownloadWorker writes.
            TestListenableWorkerBuilder<DownloadWorker>(app).build().doWork()
            TestListenableWorkerBuilder<ExtractWorker>(app).build().doWork()
        }
        mainScreen = Robolectric.buildActivity(BeaconActivity::class.java).setup()
        main = mainScreen.get()
    }

    @After
    fun tearDown() {
        if (BeaconService.isRunning) controller?.destroy()
    }

    private val service get() = controller!!.get()

    private fun playCard() = main.findViewById<CardView>(R.id.btn_play_card)

    private fun cardText(): String {
        // Advancing the main looper clock by 600 ms lets any posted card update run before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return main.findViewById<TextView>(R.id.txt_play).text.toString()
    }

    /**
     * Presses the play card. As the phone would, the service is then created from the intent the
     * activity started, and the binding hands the activity that service's own LocalBinder.
     */
    private fun startFromPlayCard() {
        val started = Robolectric.buildService(BeaconService::class.java, Intent(app, BeaconService::class.java))
        // The binder is registered before the click, so the bindService made during the click
        // returns this same service's binder; the assertSame on listener depends on it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, BeaconService::class.java), started.get().onBind(null)
        )
        playCard().performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(BeaconService::class.java.name, intent.component?.className)
        // The startIds 1 here and 2 in deliver follow the order in which the service receives its
        // commands.
        controller = started.withIntent(intent).create().startCommand(0, 1)
        // Idling runs the posted onServiceConnected, which hands the activity to the service.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Hands a stop intent to the service; a service that stopped itself is then destroyed. */
    private fun deliver(intent: Intent) {
        controller!!.withIntent(intent).startCommand(0, 2)
        // Robolectric only records stopSelf, so the helper performs the destroy that the system
        // would do.
        if (shadowOf(service).isStoppedBySelf) controller!!.destroy()
    }

    private fun spoken(): List<String> {
        val tts = BeaconService::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(service)
        return shadowOf(tts as TextToSpeech).spokenTextList
    }

    private fun advertise(uuid: String, major: Int, minor: Int, address: String = "AA:BB:CC:DD:EE:01") {
        val bytes = Phone.iBeacon(uuid, major, minor).array()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        // The scan result uses an RSSI of -70 and a timestamp of 0.
        Phone.advertise(ScanResult(device, ScanRecord.parseFromBytes(bytes), -70, 0))
    }

    /** A sighting, once the service's lookups have answered. */
    private fun sighting(uuid: String, major: Int, minor: Int, address: String = "AA:BB:CC:DD:EE:01") {
        advertise(uuid, major, minor, address)
        // The coroutines launched in scope are the Job's children. Waiting until there are none
        // means every lookup has finished. The !! fails if the scope has no Job.
        val lookups = BeaconService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(service) as CoroutineScope
        Phone.runUntil(15) { if (lookups.coroutineContext[Job]!!.children.none()) true else null }
    }

    private fun fix(lat: Double, lon: Double) {
        val callback = BeaconService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(service) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(Location("gps").apply { latitude = lat; longitude = lon })))
    }

    private fun shownSign(): Pair<String?, String?> {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(456)
        return notification.extras.getCharSequence("android.title")?.toString() to
            notification.extras.getCharSequence("android.text")?.toString()
    }

    @Test
    fun playCardStartsTheServiceInTheForegroundAndStopsIt() {
        assertEquals("Nyalakan", cardText())
        startFromPlayCard()
        assertTrue(BeaconService.isRunning)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertSame(main, service.listener)
        assertEquals("Matikan", cardText())

        playCard().performClick()
        // The click can start more than one service intent. The sequence pulls started intents
        // until it finds the STOP one, and first throws if none arrives before the sequence ends
        // on null.
        deliver(generateSequence { shadowOf(app).nextStartedService }.first { it.action == "STOP" })
        assertFalse(BeaconService.isRunning)
        assertEquals("Nyalakan", cardText())
    }

    @Test
    fun theNotificationsStopActionStopsTheService() {
        startFromPlayCard()
        // The notification's action carries the same title as the card's stop text. savedIntent is
        // the intent inside its PendingIntent.
        val action = shadowOf(service).lastForegroundNotification.actions.single { it.title == "Matikan" }
        deliver(shadowOf(action.actionIntent).savedIntent)
        assertFalse(BeaconService.isRunning)
    }

    @Test
    fun stoppingWithoutTheScanPermissionStillQueuesTheLastUpload() {
        // With the scan permission denied, the service runs without scanning. Stopping it must
        // still leave one work entry under the unique name "UPLOAD".
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        startFromPlayCard()
        deliver(Intent(app, BeaconService::class.java).setAction("STOP"))
        assertFalse(BeaconService.isRunning)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("UPLOAD").get().size)
    }

    @Test
    fun closingTheMainScreenUnbindsItAndTheServiceLetsGoOfIt() {
        startFromPlayCard()
        // Destroying the activity unbinds it. The service clears its listener but keeps running,
        // because it was also started and not only bound.
        mainScreen.pause().stop().destroy()
        assertEquals(null, service.listener)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertTrue(BeaconService.isRunning)
    }

    @Test
    fun aKnownBeaconIsSpokenLoggedAndShownOnLaterSightings() {
        startFromPlayCard()
        sighting(owner1, 2, 2, "AA:BB:CC:DD:EE:02")
        assertEquals(listOf("Perhatian. Dilarang parkir di sepanjang Jalan Malioboro"), spoken())
        // This polls until the log holds exactly one row. The !! fails if runUntil gives up and
        // returns null.
        val log = Phone.runUntil(5) { AppDatabase.getDatabase(app).log().getAll(10).singleOrNull() }!!
        assertEquals(listOf(owner1, 2, 2, "AA:BB:CC:DD:EE:02"), listOf(log.uuid, log.mayor, log.minor, log.hwid))

        // A second sighting of the same beacon is not spoken again, but the notification still
        // shows its name and text.
        sighting(owner1, 2, 2, "AA:BB:CC:DD:EE:02")
        assertEquals(1, spoken().size)
        assertEquals("Jalan Malioboro" to "Perhatian. Dilarang parkir di sepanjang Jalan Malioboro", shownSign())
    }

    @Test
    fun lookupUsesTheServersTextThenTheTypesTextAndSpeaksNoUnknownBeacon() {
        startFromPlayCard()
        // Major 3, minor 3 is a stored beacon, so its own text is used. Minor 99 under major 1
        // matches only a type, so the type's text is used. Major 9 matches nothing, so it is
        // neither spoken nor logged, which leaves two log rows.
        sighting(owner1, 3, 3)
        sighting(owner1, 3, 3)
        assertEquals("Titik Nol Kilometer" to "Ikuti arah yang ditunjukkan rambu", shownSign())
        sighting(owner1, 1, 99)
        sighting(owner1, 1, 99)
        assertEquals("Rambu Peringatan" to "Hati-hati. Kurangi kecepatan kendaraan Anda", shownSign())
        sighting(owner1, 9, 1)
        assertEquals(listOf("Ikuti arah yang ditunjukkan rambu", "Hati-hati. Kurangi kecepatan kendaraan Anda"), spoken())
        // takeIf yields null until there are exactly two rows, so runUntil keeps waiting until
        // then.
        assertEquals(2, Phone.runUntil(5) { AppDatabase.getDatabase(app).log().getAll(10).size.takeIf { it == 2 } })
    }

    @Test
    fun theLookupWaitsOffTheMainThreadAndAFailedOneFallsBackToTheType() {
        startFromPlayCard()
        api.after()
        // A server that takes the lookup and does not answer.
        val server = ServerSocket(ApiStub.PORT, 50, InetAddress.getLoopbackAddress())
        val held = CopyOnWriteArrayList<Socket>()
        // The accept loop holds every connection open, so the lookup hangs instead of being
        // refused. The loop ends when close makes accept throw.
        thread { runCatching { while (true) held += server.accept() } }
        try {
            val start = System.currentTimeMillis()
            advertise(owner1, 1, 99)
            shadowOf(Looper.getMainLooper()).idle()
            // The main looper goes idle within 3 s while the lookup is still hanging, which shows
            // that the lookup does not block the main thread.
            assertTrue(System.currentTimeMillis() - start < 3000)
        } finally {
            server.close()
            held.forEach { it.close() }
        }
        sighting(owner1, 1, 99)
        assertEquals(listOf("Hati-hati. Kurangi kecepatan kendaraan Anda"), spoken())
    }

    @Test
    fun aBeaconStillInRangeIsNotSpokenAgainButOneSeenAnewIs() {
        startFromPlayCard()
        // Five sightings 3 s apart keep the beacon in range for about 15 s, yet it is spoken only
        // once.
        repeat(5) {
            sighting(owner1, 2, 2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        assertEquals(1, spoken().size)
        // Out of range through a whole cache clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        sighting(owner1, 2, 2)
        assertEquals(2, spoken().size)
    }

    @Test
    fun aLowVolumeIsRaisedBeforeSpeakingAndAHighOneKept() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The volume is set to 20% of max and must rise to 80%. For example, with a max of 15, 3
        // becomes 12. A volume already at 60% is left alone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 5, 0)
        startFromPlayCard()
        sighting(owner1, 2, 2)
        assertEquals((max * 0.8).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max * 6 / 10, 0)
        sighting(owner1, 3, 3)
        assertEquals(max * 6 / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun aFixNearAStoredBeaconSpeaksItOnce() {
        startFromPlayCard()
        // Two immediate fixes and a third one 6 s later at the same point all lead to a single
        // spoken sign.
        fix(-7.782889, 110.367083)
        fix(-7.782889, 110.367083)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        fix(-7.782889, 110.367083)
        assertEquals(listOf("Hati-hati. Simpang empat Tugu padat kendaraan"), spoken())
        assertEquals("Simpang Empat Tugu" to "Hati-hati. Simpang empat Tugu padat kendaraan", shownSign())
    }

    @Test
    fun onlyABeaconWithin100MetresIsSpokenWithItsTypesText() {
        startFromPlayCard()
        // Using about 111 km per degree of latitude, 0.0018° is roughly 200 m away, which is
        // outside 100 m and stays silent. 0.0004° is roughly 44 m away and is spoken.
        fix(-7.801210 + 0.0018, 110.369820)
        assertTrue(spoken().isEmpty())
        fix(-7.801210 + 0.0004, 110.369820)
        assertEquals(listOf("Hati-hati. Kurangi kecepatan kendaraan Anda"), spoken())
    }
}
