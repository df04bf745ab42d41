package id.valdemex.dbeacon.service.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.BeaconLog

/**
 * Stores one sighting, handed over by BeaconService, as a log row that UploadWorker later posts.
 * The id 0 lets the database give the row its own id.
 */
class TriggerWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val db = AppDatabase.getDatabase(applicationContext)
        db.log().insertAll(
            BeaconLog(
                0,
                System.currentTimeMillis(),
                inputData.getString("uuid"),
                inputData.getInt("mayor", 0),
                inputData.getInt("minor", 0),
                inputData.getInt("battery", 0).toLong(),
                inputData.getString("address"),
            )
        )
        return Result.success()
    }
}
