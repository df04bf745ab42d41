/*
 * Runs the Room queries on the beacon table, including the uuid lookup, where SQLite LIKE ignores
 * ASCII case and treats % and _ in the argument as wildcards. is_updated marks rows whose position
 * changed locally, and allUpdated collects them for upload. Only insert suspends.
 */
package id.valdemex.dbeacon.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import id.valdemex.dbeacon.data.entity.Beacon

@Dao
interface BeaconDao {
    /**
     * No deleted_at filter, so soft-deleted rows come back too.
     */
    @Query("SELECT * FROM beacon")
    fun all(): List<Beacon>

    // uuid belongs to the type's owner, major to the beacon's type, minor to the beacon itself
    @Query("SELECT beacon.* FROM beacon INNER JOIN beacon_type ON beacon.type_id = beacon_type.id INNER JOIN beacon_owner ON beacon_type.owner_id = beacon_owner.id WHERE beacon_owner.uuid like :uuid AND beacon_type.mayor=:mayor AND beacon.minor=:minor")
    fun find(uuid: String, mayor: Int, minor: Int): Beacon?

    @Query("SELECT * FROM beacon WHERE id=:id LIMIT 1")
    fun findById(id: Int): Beacon?

    @Query("SELECT * FROM beacon WHERE latitude BETWEEN :latMin AND :latMax AND longitude BETWEEN :lonMin AND :lonMax")
    fun findNearby(latMin: Double, latMax: Double, lonMin: Double, lonMax: Double): List<Beacon>

    /**
     * REPLACE overwrites a row with the same id, so its is_updated resets to the value in the new
     * object.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(beacons: List<Beacon>)

    /**
     * updatePosition leaves this flag alone, so a position change is marked only through this
     * call.
     */
    @Query("UPDATE beacon SET is_updated=1 WHERE id=:id")
    fun updated(id: Int)

    /**
     * Clears the changed flag once the server has taken the row's position.
     */
    @Query("UPDATE beacon SET is_updated=0 WHERE id=:id")
    fun uploaded(id: Int)

    /**
     * Room returns an empty list, not null, when no row matches.
     */
    @Query("SELECT * FROM beacon WHERE is_updated=1")
    fun allUpdated(): List<Beacon>?

    @Query("UPDATE beacon SET latitude=:latitude, longitude=:longitude WHERE id=:id")
    fun updatePosition(id: Int, latitude: Double, longitude: Double)
}
