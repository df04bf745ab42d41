/*
 * setUp seeds two owners, two types and two beacons through the DAOs of the database that
 * Phone.start's application provides. The tests check lookups by owner uuid together with major
 * and minor numbers, and the latitude and longitude box query.
 */
package id.valdemex.dbeacon

import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.data.entity.BeaconOwner
import id.valdemex.dbeacon.data.entity.BeaconType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The queries that the service, the near screen and the GPS path rest on. */
@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private lateinit var db: AppDatabase
    private val uuid = "fda50693-a4e2-4fb1-afcf-c6eb07647825"

    @Before
    fun setUp() = runBlocking {
        db = AppDatabase.getDatabase(Phone.start())
        db.beaconOwner().insert(listOf(BeaconOwner(1, "Dishub", uuid), BeaconOwner(2, "Lain", "1b7cb225-3eb7-4fb9-99d3-cf859f3d1b75")))
        db.beaconType().insert(listOf(BeaconType(1, "Peringatan", 1, "Hati-hati", 1), BeaconType(2, "Lain", 1, "Lain", 2)))
        db.beacon().insert(listOf(
            Beacon(1, "Tugu", 7, "", 1, -7.7829, 110.3671),
            Beacon(2, "Jauh", 7, "", 2, -7.8000, 110.4000),
        ))
    }

    @Test
    fun typeAndBeaconAreFoundByTheirOwnersUuidInAnyCase() {
        // The uuid is stored in lower case, and the upper-case query still finds the same rows.
        assertEquals(1, db.beaconType().find(uuid.uppercase(), 1)?.id)
        assertEquals(1, db.beacon().find(uuid.uppercase(), 1, 7)?.id)
    }

    @Test
    fun anotherMajorOrMinorFindsNothing() {
        assertNull(db.beaconType().find(uuid, 2))
        assertNull(db.beacon().find(uuid, 2, 7))
        assertNull(db.beacon().find(uuid, 1, 8))
    }

    @Test
    fun nearbyKeepsOnlyTheBox() {
        // The arguments are read as a latitude range of -7.79 to -7.78 and a longitude range of
        // 110.36 to 110.37. Beacon 1 at -7.7829, 110.3671 falls inside. Beacon 2 at -7.8, 110.4 is
        // outside on both axes.
        val near = db.beacon().findNearby(-7.79, -7.78, 110.36, 110.37)
        assertEquals(listOf(1), near.map { it.id })
    }
}
