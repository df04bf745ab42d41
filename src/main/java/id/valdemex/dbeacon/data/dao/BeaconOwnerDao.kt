/*
 * Reads beacon_owner rows, either all of them or one by id. Its insert replaces any stored row
 * that has the same primary key.
 */
package id.valdemex.dbeacon.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import id.valdemex.dbeacon.data.entity.BeaconOwner

@Dao
interface BeaconOwnerDao {
    @Query("SELECT * FROM beacon_owner")
    fun all(): List<BeaconOwner>

    @Query("SELECT * FROM beacon_owner WHERE id=:id")
    fun findById(id: Int): BeaconOwner?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(owners: List<BeaconOwner>)
}
