/*
 * Pulls the server's changes since the last stored timestamp, inserts the returned types, owners
 * and beacons into the local database in that order, then stores the new timestamp from the
 * response.
 */
package id.valdemex.dbeacon.service.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.old.ApiService

class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val db = AppDatabase.getDatabase(applicationContext)
        val pref = applicationContext.getSharedPreferences("setting", Context.MODE_PRIVATE)

        val timestamp = pref.getString("timestamp", "") ?: ""

        // With no saved timestamp the work fails before any network call; this worker never writes
        // a first value itself.
        if (timestamp.isEmpty()) {
            return Result.failure()
        }

        val api = ApiService(applicationContext).dbeacon
        val res = api.getUpdateData(timestamp)

        // types
        db.beaconType().insert(res.types)

        // owners
        db.beaconOwner().insert(res.owners)

        // beacons
        db.beacon().insert(res.beacons)

        // The timestamp is saved only after all three inserts, so if an earlier step throws, the
        // next run asks again from the old timestamp.
        val edit = pref.edit()
        edit.putString("timestamp", res.timestamp)
        edit.apply()

        return Result.success()
    }
}
