/*
 * Reads beacon_type rows by id, or by owner uuid plus major through a join. Its insert replaces
 * rows that have the same key.
 */
package id.valdemex.dbeacon.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import id.valdemex.dbeacon.data.entity.BeaconType

@Dao
interface BeaconTypeDao {
    @Query("SELECT * FROM beacon_type")
    fun all(): List<BeaconType>

    /**
     * LIKE ignores ASCII case, and when several types match, LIMIT 1 keeps whichever row comes
     * first.
     */
    @Query("SELECT beacon_type.* FROM beacon_type INNER JOIN beacon_owner ON beacon_type.owner_id = beacon_owner.id WHERE beacon_owner.uuid like :uuid AND beacon_type.mayor=:mayor LIMIT 1")
    fun find(uuid: String, mayor: Int): BeaconType?

    @Query("SELECT * FROM beacon_type WHERE id=:id LIMIT 1")
    fun findById(id: Int): BeaconType?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(types: List<BeaconType>)
}
