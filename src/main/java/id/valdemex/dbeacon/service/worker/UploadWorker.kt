/*
 * Pushes local changes to the server in two steps: it sends the logs returned by getAll(10) and
 * then deletes them locally, then sends the beacons returned by allUpdated and marks each one
 * uploaded when the server answers 200.
 */
package id.valdemex.dbeacon.service.worker

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.data.entity.BeaconLog
import id.valdemex.dbeacon.old.ApiService

class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val db = AppDatabase.getDatabase(applicationContext)
        val api = ApiService(applicationContext).dbeacon

        // logs
        val data: List<BeaconLog> = db.log().getAll(10)
        Log.i("beacon:update_log", data.size.toString())
        // Logs are deleted only after uploadLog returns, so if the upload throws they stay for the
        // next run.
        if (data.isNotEmpty()) {
            api.uploadLog(data)
            for (log in data) {
                db.log().delete(log)
            }
        }

        // beacons
        val beacons: List<Beacon> = db.beacon().allUpdated() ?: emptyList()
        // With no updated beacons the work still succeeds, because the log upload above has
        // already run.
        if (beacons.isEmpty()) {
            return Result.success()
        }
        Log.i("beacon:update_lat", beacons[0].latitude.toString())

        val res = api.updateLocation(beacons)
        Log.i("beacon:update", res.toString())
        Log.i("beacon:update", res.message().toString())
        Log.i("beacon:update", res.errorBody().toString())
        // Any code other than 200 leaves the beacons unmarked, yet the worker still returns
        // success.
        if (res.code() == 200) {
            for (beacon in beacons) {
                Log.i("beacon:updated", beacon.id.toString())
                db.beacon().uploaded(beacon.id)
            }
        }

        return Result.success()
    }
}
