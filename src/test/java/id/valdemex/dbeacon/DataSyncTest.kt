/*
 * Robolectric tests for data sync: the splash screen's sync chain and each WorkManager worker, run
 * against the ApiStub rule, with results checked in the Room database and the "setting"
 * preferences. Phone.start sets up a synchronous test WorkManager and clears AppDatabase's static
 * instance, so each test's getDatabase opens fresh state. Workers are built with
 * TestListenableWorkerBuilder and the test blocks on their future, so assertions only run once a
 * worker has finished. Expected counts come from api.state(), so they follow the server's JSON
 * rather than fixed numbers.
 */
package id.valdemex.dbeacon

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.BeaconLog
import id.valdemex.dbeacon.presentation.BeaconActivity
import id.valdemex.dbeacon.presentation.BlankActivity
import id.valdemex.dbeacon.service.worker.ExtractWorker
import id.valdemex.dbeacon.service.worker.UpdateWorker
import id.valdemex.dbeacon.service.worker.UploadWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The launcher's sync chain and the workers it runs, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataSyncTest {
    /**
     * The rule is rebuilt for every test, and its state() is the server JSON that the assertions
     * compare against.
     */
    @get:Rule
    val api = ApiStub()
    private lateinit var context: Context
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        context = Phone.start()
        // This is fetched after Phone.start has nulled the static instance, so it is the database
        // this test's code writes to.
        db = AppDatabase.getDatabase(context)
    }

    /**
     * Reified so the builder gets the worker's class; get() blocks until startWork's future
     * completes and returns its Result, which equals Result.success() only when there is no output
     * data.
     */
    private inline fun <reified W : ListenableWorker> run(): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<W>(context).build().startWork().get()
    }

    /**
     * The preferences file the workers keep the sync timestamp in.
     */
    private fun setting() = context.getSharedPreferences("setting", Context.MODE_PRIVATE)

    @Test
    fun launcherSyncsTheServersDataThenOpensTheMainScreen() {
        val splash = Robolectric.buildActivity(BlankActivity::class.java).setup().get()
        // Runs the main looper for up to 30 seconds until the splash starts another activity; if
        // none starts, this gives null and the next assert fails.
        val next = Phone.runUntil(30) { shadowOf(splash).nextStartedActivity }
        assertEquals(BeaconActivity::class.java.name, next?.component?.className)
        val server = api.state()
        // Every table must match the server array's length, so partial inserts or duplicated rows
        // both fail.
        assertEquals(server.getJSONArray("beacons").length(), db.beacon().all().size)
        assertEquals(server.getJSONArray("types").length(), db.beaconType().all().size)
        assertEquals(server.getJSONArray("owners").length(), db.beaconOwner().all().size)
        // A non-empty timestamp shows the chain stored the server's timestamp, which UpdateWorker
        // later needs.
        assertTrue(setting().getString("timestamp", "")!!.isNotEmpty())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun extractReadsATableLongerThanOneBufferAndTheTimestamp() {
        // Row 1 is "1,Rambu 1,1,1,Hati-hati di titik 1,,,,-7.71,110.31" plus a newline, about 51
        // characters, so 60 rows come to well over 1024.
        val rows = (1..60).joinToString("") { "$it,Rambu $it,$it,1,Hati-hati di titik $it,,,,-7.7$it,110.3$it\n" }
        // Guards the premise: if the fixture shrinks below 1024 characters, the test no longer
        // proves reading across buffers.
        assertTrue(rows.length > 1024)
        // The timestamp is not the last entry, so an entry after it must leave it alone.
        ZipOutputStream(FileOutputStream(File(context.filesDir, "data.zip"))).use { zip ->
            for ((name, text) in listOf(
                "table_types.csv" to "1,Peringatan,1,1,Hati-hati\n",
                "table_owners.csv" to "1,Dishub,fda50693-a4e2-4fb1-afcf-c6eb07647825\n",
                "timestamp" to "2026-12-01 10:00:00",
                "table_beacons.csv" to rows,
            )) {
                // Entries are written in this order, and use{} closes the archive so its central
                // directory is written before the worker opens it.
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        // ExtractWorker reads data.zip from filesDir.
        assertEquals(ListenableWorker.Result.success(), run<ExtractWorker>())
        assertEquals(60, db.beacon().all().size)
        // Row 60's latitude is "-7.7" followed by "60", so "-7.760", which parses to -7.76; a
        // truncated last chunk would break this.
        assertEquals(-7.760, db.beacon().findById(60)!!.latitude, 1e-9)
        assertEquals("2026-12-01 10:00:00", setting().getString("timestamp", null))
        // The archive is deleted once extraction has succeeded.
        assertTrue(!File(context.filesDir, "data.zip").exists())
    }

    @Test
    fun extractWithoutAnArchiveStoresNothing() {
        // A fresh filesDir has no data.zip, yet the worker still reports success.
        assertEquals(ListenableWorker.Result.success(), run<ExtractWorker>())
        assertTrue(db.beacon().all().isEmpty())
    }

    @Test
    fun updateBringsWhatChangedSinceTheTimestamp() {
        // commit() writes synchronously, so the worker sees the timestamp.
        setting().edit().putString("timestamp", "2026-11-15 00:00:00").commit()
        assertEquals(ListenableWorker.Result.success(), run<UpdateWorker>())
        // From an empty database, only beacons 12 and 13 get stored, so the worker inserts just
        // what the server reports as changed after this timestamp.
        assertEquals(listOf(12, 13), db.beacon().all().map { it.id }.sorted())
        // The stored timestamp must move on, or the next update would fetch the same rows again.
        assertNotEquals("2026-11-15 00:00:00", setting().getString("timestamp", null))
    }

    @Test
    fun updateWithoutATimestampFails() {
        // With no stored timestamp, the worker has nothing to ask for and reports failure.
        assertEquals(ListenableWorker.Result.failure(), run<UpdateWorker>())
    }

    @Test
    fun uploadPostsTenLogsAndDeletesOnlyThose() {
        // Twelve logs with id 0; the set size check below shows the database gives them distinct
        // ids.
        repeat(12) {
            db.log().insertAll(BeaconLog(0, 1000L + it, "fda50693-a4e2-4fb1-afcf-c6eb07647825", 1, it, 90, "AA:BB:CC:00:00:0$it"))
        }
        // A limit of 100 is above 12, so this reads every stored log.
        val before = db.log().getAll(100).map { it.id }.toSet()
        assertEquals(12, before.size)
        assertEquals(ListenableWorker.Result.success(), run<UploadWorker>())
        val posted = api.state().getJSONArray("logs")
        // Only 10 of the 12 are sent in one run.
        assertEquals(10, posted.length())
        val postedIds = (0 until posted.length()).map { posted.getJSONObject(it).getInt("id") }.toSet()
        // The logs left behind must be exactly the 2 that were not posted, e.g. 12 ids minus 10
        // posted leaves 2.
        assertEquals(before - postedIds, db.log().getAll(100).map { it.id }.toSet())
    }
}
