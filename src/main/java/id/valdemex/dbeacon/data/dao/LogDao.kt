/*
 * Stores beacon_log rows, reads them back in batches and deletes them one at a time.
 */
package id.valdemex.dbeacon.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import id.valdemex.dbeacon.data.entity.BeaconLog

@Dao
interface LogDao {
    @Query("SELECT * FROM beacon_log LIMIT :limit")
    fun getAll(limit: Int): List<BeaconLog>

    /**
     * IGNORE skips a row whose id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(vararg logs: BeaconLog)

    @Delete
    fun delete(log: BeaconLog)
}
