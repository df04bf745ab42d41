package id.valdemex.dbeacon.service.worker

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import id.valdemex.dbeacon.old.ApiService

import java.io.File
import java.io.FileOutputStream

/**
 * Fetches the data archive from the API server into files/data.zip for ExtractWorker, publishing
 * "total" and "current" (bytes, as Long) while it reads. Any failure fails the step and removes the
 * partial file.
 */
class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val file = File(applicationContext.filesDir, "data.zip")
        try {
            val body = ApiService(applicationContext).dbeacon.downloadData()
            val total = body.contentLength()
            var current = 0L
            setProgress(workDataOf("total" to total, "current" to current))
            body.byteStream().use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var count: Int
                    while (input.read(buffer).also { count = it } != -1) {
                        output.write(buffer, 0, count)
                        current += count
                        setProgress(workDataOf("total" to total, "current" to current))
                    }
                }
            }
            Log.i("output", "Downloaded $current bytes")
            return Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            return Result.failure()
        }
    }
}
